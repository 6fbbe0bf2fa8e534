/*
 * Forwards composite and single SQL execution requests straight to ApiExecuteServiceImpl and
 * returns its Result unchanged, with no exception handling here.
 */
package com.sybefen.erpdss.dbproxy.controller.api;

import com.sybefen.erpdss.dbproxy.model.execute.CompositeExecuteArg;
import com.sybefen.erpdss.dbproxy.model.execute.CompositeExecuteResult;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteArg;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteResult;
import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.service.impl.ApiExecuteServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class ApiExecuteController {

    private static final Logger log = LoggerFactory.getLogger(ApiExecuteController.class);

    /**
     * Injected as the concrete implementation class rather than through an interface.
     */
    @Autowired
    private ApiExecuteServiceImpl apiExecuteService;

    @PostMapping("/compositeExecute")
    public Result<CompositeExecuteResult> compositeExecute(@RequestBody CompositeExecuteArg arg) {
        // The whole composite argument goes to the service in one call.
        return apiExecuteService.compositeExecute(arg);
    }

    @PostMapping("/execute")
    public Result<ExecuteResult> execute(@RequestBody ExecuteArg arg) {
        // Passes null as the second argument, so a single execution supplies no value for that
        // parameter.
        return apiExecuteService.execute(arg, null);
    }

}
