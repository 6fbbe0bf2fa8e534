/*
 * Renders the admin console and its login page as server-side views, putting the CDN base and, for
 * the console only, the servlet context path into the model.
 */
package com.sybefen.erpdss.dbproxy.controller.admin;

import com.sybefen.erpdss.dbproxy.config.EnvProp;
import com.sybefen.erpdss.dbproxy.utils.WebUtil;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("admin")
public class AdminController {

    @GetMapping
    public String admin(Model model) {
        model.addAttribute("baseCdn", EnvProp.baseCdn);
        model.addAttribute("contextPath", WebUtil.contextPath);
        return "admin/index";
    }

    @GetMapping("login")
    public String login(Model model) {
        // Only the CDN base is passed here; the login template gets no context path.
        model.addAttribute("baseCdn", EnvProp.baseCdn);
        return "admin/login";
    }

}
