/*
 * Serves two pages that skip Sa-Token login checks: a fixed liveness string, and a hello view
 * filled with build metadata when that metadata exists.
 */
package com.sybefen.erpdss.dbproxy.controller;

import cn.dev33.satoken.annotation.SaIgnore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@SaIgnore
public class IndexController {

    /**
     * Optional, so the app still starts without build-info metadata; hello checks it for null.
     */
    @Autowired(required = false)
    private BuildProperties buildProperties;

    @RequestMapping("/test")
    @ResponseBody
    public String test() {
        // The fixed text lets callers confirm the service answers without touching any data
        // source.
        return "success";
    }

    @GetMapping("/hello")
    public String hello(Model model) {

        // Without build metadata the hello view is rendered with no title, version or coordinates
        // in the model.
        if (buildProperties != null) {
            String version = buildProperties.getVersion();
            model.addAttribute("title", "纷享-集成-DB代理服务");
            model.addAttribute("version", version);
            model.addAttribute("groupId", buildProperties.getGroup());
            model.addAttribute("artifactId", buildProperties.getArtifact());
            model.addAttribute("time", buildProperties.getTime());
        }

        return "hello";
    }
}
