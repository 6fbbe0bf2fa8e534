/*
 * Reports service build information and data source status, lists log files, and offers a liveness
 * check. getServiceInfo builds a version string from the build metadata. It also embeds the data
 * source list from getDataSourceInfos, which forwards testDb to DataSourceService.
 */
package com.sybefen.erpdss.dbproxy.controller.api;

import cn.dev33.satoken.annotation.SaIgnore;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.sybefen.erpdss.dbproxy.model.DataSourceInfo;
import com.sybefen.erpdss.dbproxy.model.ServiceInfo;
import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.service.DataSourceService;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class ServiceInfoController {

    private static final Logger log = LoggerFactory.getLogger(ServiceInfoController.class);

    @Autowired(required = false)
    private BuildProperties buildProperties;

    @Autowired
    private DataSourceService dataSourceService;

    @RequestMapping("/getServiceInfo")
    @ResponseBody
    public Result<ServiceInfo> getServiceInfo(@RequestParam(defaultValue = "false") boolean testDb) {

        // Without build-info metadata, a fallback is built and stored in the field. Later calls
        // reuse it, so its time stays the time of the first call.
        if (buildProperties == null) {
            Properties properties = new Properties();
            properties.setProperty("group", "com.sybefen.erpdss");
            properties.setProperty("artifact", "db-proxy-server");
            properties.setProperty("version", "2.2");
            properties.setProperty("time", Instant.now().toString());
            properties.setProperty("name", "db-proxy-server");

            buildProperties = new BuildProperties(properties);
        }

        // Converts the build Instant to a hutool DateTime, which feeds both the version suffix and
        // the time field.
        DateTime buildTime = DateUtil.date(buildProperties.getTime());
        String version = buildProperties.getVersion();
        // Appends the build day, so version 2.2 becomes 2.2 followed by a dot and the eight-digit
        // yyyyMMdd build day.
        version += "." + buildTime.toString("yyyyMMdd");

        // getDataSourceInfos is called as a plain method and its Result is unwrapped to the data,
        // so any error code it carries is dropped.
        ServiceInfo serviceInfo = ServiceInfo.builder()
                .version(version)
                .group(buildProperties.getGroup())
                .artifact(buildProperties.getArtifact())
                .time(buildTime.toString())
                .dataSourceInfoList(getDataSourceInfos(testDb).getData())
                .build();

        return Result.newSuccess(serviceInfo);
    }

    @PostMapping("getDataSourceInfos")
    public Result<List<DataSourceInfo>> getDataSourceInfos(@RequestParam(defaultValue = "false") boolean testDb) {
        return dataSourceService.getDataSourceInfos(testDb);
    }

    @RequestMapping("/checkExistRecordTable")
    @ResponseBody
    public Result<Boolean> checkExistRecordTable() {
        return dataSourceService.checkRecordTable();
    }

    /**
     * Excluded from Sa-Token checks so it answers without a login, unlike the other endpoints in
     * this class.
     */
    @RequestMapping("/test")
    @ResponseBody
    @SaIgnore
    public String test() {
        return "success";
    }

    @GetMapping("/listLogs")
    public Result<List<Dict>> listLogs() {
        // Log files are collected from the logs folder under the JVM working directory, including
        // its subfolders.
        String workingDir = System.getProperty("user.dir");
        List<File> files = FileUtil.loopFiles(workingDir + "/logs");
        // Each file becomes a map. pathOri is its path relative to the working directory, path is
        // the URL-encoded form of that, and size is human-readable text rather than a byte count.
        List<Dict> collect = files.stream()
                .map(v -> Dict.of(
                        "pathOri", StrUtil.removePrefix(v.getPath(), workingDir),
                        "path", URLUtil.encode(StrUtil.removePrefix(v.getPath(), workingDir)),
                        "name", v.getName(),
                        "size", FileUtil.readableFileSize(v)))
                .collect(Collectors.toList());

        return Result.newSuccess(collect);
    }


}
