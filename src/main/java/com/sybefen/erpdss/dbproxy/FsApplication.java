/*
 * Boots the Spring application, which can run from main or be deployed as a servlet because it
 * extends SpringBootServletInitializer. Once the context is running, the nested StartupRunner
 * reads the port of the running web server and the servlet context path. It stores both in static
 * fields of WebUtil for other code to read, and prints the test and admin URLs built from them.
 * Spring injects both setters before it calls a CommandLineRunner, so run can rely on the two
 * fields being set.
 */
package com.sybefen.erpdss.dbproxy;

import cn.hutool.core.util.StrUtil;

import com.sybefen.erpdss.dbproxy.utils.WebUtil;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.stereotype.Component;

@SpringBootApplication
public class FsApplication extends SpringBootServletInitializer {

    private static final Logger log = LoggerFactory.getLogger(FsApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(FsApplication.class, args);
    }

    /**
     * 启动打印相关信息
     */
    @Component
    public static class StartupRunner implements CommandLineRunner {

        private WebServerApplicationContext webServerApplicationContext;
        private ServletContext servletContext;

        @Autowired
        public void setWebServerApplicationContext(WebServerApplicationContext webServerApplicationContext) {
            this.webServerApplicationContext = webServerApplicationContext;
        }

        @Autowired
        public void setServletContext(ServletContext servletContext) {
            this.servletContext = servletContext;
        }

        @Override
        public void run(String... args) throws Exception {
            // 获取当前程序启动的端口号
            // Deployed as a war in an outside servlet container there is no embedded web server,
            // and WebUtil's default port stays.
            WebServer webServer = webServerApplicationContext.getWebServer();
            int port = webServer == null ? WebUtil.port : webServer.getPort();
            String contextPath = servletContext.getContextPath();

            WebUtil.port = port;
            WebUtil.contextPath = contextPath;
            // removeSuffix drops a trailing slash, so a context path of "/app/" gives
            // ".../app/test" rather than a double slash; an empty root path puts "/test" straight
            // after the port.
            System.out.println("服务启动成功，尝试访问 http://localhost:" + port + StrUtil.removeSuffix(contextPath, "/") + "/test");
            System.out.println("后台管理地址： http://localhost:" + port + StrUtil.removeSuffix(contextPath, "/") + "/admin");

        }
    }
}
