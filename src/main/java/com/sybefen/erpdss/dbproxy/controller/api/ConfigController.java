/*
 * Manages named data sources at runtime, creating or updating one from a flat property map or
 * removing one by name, and delegates both to DataSourceService.
 */
package com.sybefen.erpdss.dbproxy.controller.api;

import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.service.DataSourceService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class ConfigController {

    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);
    @Autowired
    private DataSourceService dataSourceService;

    @PostMapping("createOrUpdateDataSource")
    public Result<Void> createOrUpdateDataSource(@RequestBody Map<String, String> properties) {
        String name = properties.get("name");
        // name is the only key checked here; if it is missing, an error Result is returned without
        // reaching the service.
        if (name == null) {
            return Result.newError("name 必传");
        }
        // The full map, name included, is passed on as the data source properties.
        return dataSourceService.createOrUpdateDataSource(name, properties);
    }

    @PostMapping("removeDataSource")
    public Result<Void> removeDataSource(@RequestParam String name) {
        // name must be present as a request parameter, or Spring rejects the request before this
        // runs.
        return dataSourceService.removeDataSource(name);
    }

}
