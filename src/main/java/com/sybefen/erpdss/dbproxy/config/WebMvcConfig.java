/*
 * Configures the web layer: a per-request interceptor that picks the data source, Druid monitoring
 * filters, and Sa-Token login checks. DsInterceptor reads the db-dskey header, checks it against
 * DynamicDataSource's keys and stores it in DsHolder for the request thread, then clears it once
 * the request completes; it also puts a traceId into the logging MDC. The Druid filters serve the
 * monitoring pages under /druid and collect request stats on every URL except static files. The
 * Sa-Token filter forwards admin and druid page visits without a login to the login page, requires
 * login everywhere else except the login API and a few open endpoints, and answers failed checks
 * with a 401 JSON Result.
 */
package com.sybefen.erpdss.dbproxy.config;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.filter.SaServletFilter;
import cn.dev33.satoken.router.SaRouter;
import cn.dev33.satoken.stp.StpUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.support.http.StatViewFilter;
import com.alibaba.druid.support.http.WebStatFilter;
import com.alibaba.druid.support.spring.stat.DruidStatInterceptor;
import com.sybefen.erpdss.dbproxy.constant.ResultEnum;
import com.sybefen.erpdss.dbproxy.exception.ParamIllegalException;
import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.utils.DsHolder;
import com.sybefen.erpdss.dbproxy.utils.JacksonUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {


    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //注册拦截器，设置对那些请求拦截
        registry.addInterceptor(new DsInterceptor()).addPathPatterns("/**");
    }

    public static class DsInterceptor implements HandlerInterceptor {

        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
            // 如果没传且只有一个ds，则用默认的
            String dsKey = request.getHeader("db-dskey");
            String traceId = request.getHeader("traceId");
            // A traceId header from the caller is reused so log lines can be matched across
            // services; otherwise a new nanoId is generated.
            traceId = traceId != null ? traceId : IdUtil.nanoId();
            MDC.put("traceId", traceId);
            // TODO 缓存
            List<String> dataSourceKeys = DynamicDataSource.getDataSourceKeys();
            // 默认选择
            if (StrUtil.isEmpty(dsKey)) {
                if (dataSourceKeys.size() == 1) {
                    dsKey = dataSourceKeys.get(0);
                }
            } else {
                if (!dataSourceKeys.contains(dsKey)) {
                    throw new ParamIllegalException(String.format("不存在该db名称[%s]", dsKey));
                }
            }
            // Set even when dsKey is null, which replaces any key an earlier request left on this
            // pooled thread.
            DsHolder.setThreadKey(dsKey);
            return true;
        }

        /**
         * Runs after the request completes, even when the handler threw, but only if preHandle
         * returned true; an exception in preHandle skips it, which leaves nothing behind since the
         * key is set only after validation.
         */
        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
            // 防止内存泄漏
            DsHolder.clear();
        }
    }

    @Bean
    public FilterRegistrationBean druidStatViewFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        StatViewFilter statViewFilter = new StatViewFilter();
        registration.setFilter(statViewFilter);
        registration.addUrlPatterns("/druid/*");
        registration.setName("DruidStatViewFilter");
        registration.setOrder(1);
        return registration;
    }

    @Bean
    public FilterRegistrationBean druidWebStatFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        WebStatFilter webStatFilter = new WebStatFilter();
        registration.setFilter(webStatFilter);
        registration.addUrlPatterns("/*");
        registration.setName("DruidWebStatFilter");
        // Static resources and the /druid pages are excluded so that monitoring does not count its
        // own traffic.
        registration.addInitParameter("exclusions", "*.js,*.gif,*.jpg,*.png,*.css,*.ico,/druid/*");
        return registration;
    }

    @Bean
    public DruidStatInterceptor druidStatInterceptor() {
        return new DruidStatInterceptor();
    }


    /**
     * sa-token 鉴权
     */
    @Bean
    public SaServletFilter getSaServletFilter() {
        return new SaServletFilter()
                // 指定 [拦截路由] 与 [放行路由]
                .addInclude("/**").addExclude("/favicon.ico", "/dbadapt/proxy/api/getServiceInfo", "/dbadapt/proxy/api/test", "/test", "/hello")
                // 指定[认证函数]: 每次请求执行
                .setAuth(obj -> {
                    // admin与druid页面未登录时转发到登录页
                    SaRouter.match("/admin/**", "/druid/**")
                            .check(r -> {
                                // Forwarding, rather than throwing, sends page visitors to the
                                // login page; SaRouter.back then ends matching so checkLogin does
                                // not also reject this request.
                                if (!StpUtil.isLogin()) {
                                    SaHolder.getRequest().forward("/admin/login");
                                    SaRouter.back();
                                }
                            });

                    // 除登录接口外都需要登录
                    SaRouter.match("/**", "/dbadapt/proxy/api/login", () -> StpUtil.checkLogin());

                })
                // 异常处理方法：每次setAuth函数出现异常时进入
                .setError(e -> {
                    // Any exception from the auth function, not only a missing login, becomes a
                    // 401 with SYSTEM_LOGIN_ERROR's code and its message followed by the exception
                    // message; the returned JSON string is written as the response body.
                    SaHolder.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    SaHolder.getResponse().setHeader("Content-Type", "application/json;charset=UTF-8");
                    Result<Object> errorResult = Result.newError(ResultEnum.SYSTEM_LOGIN_ERROR.getErrorCode(), ResultEnum.SYSTEM_LOGIN_ERROR.getErrorMessage() + ":" + e.getMessage());
                    return JacksonUtil.obj2String(errorResult);
                });
    }
}
