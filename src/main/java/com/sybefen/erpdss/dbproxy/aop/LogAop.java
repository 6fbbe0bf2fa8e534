/*
 * Around advice that times every method in the executor, controller (including subpackages),
 * service impl, manager and dao packages, then logs class, method, elapsed milliseconds, arguments
 * and result. On an Exception it logs the elapsed time and rethrows the same exception unchanged,
 * so callers and ControllerExceptionHandler still see it. Because controllers call services that
 * call managers and daos, one request gives nested trace lines, and inner calls are logged before
 * the outer ones because logging happens after proceed returns.
 */
package com.sybefen.erpdss.dbproxy.aop;

import org.apache.commons.lang3.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 请求日志
 */
@Aspect
@Component
public class LogAop {

    private static final Logger log = LoggerFactory.getLogger(LogAop.class);

    @Around("execution(* com.sybefen.erpdss.dbproxy.executor.*.*(..))"
            + "||execution(* com.sybefen.erpdss.dbproxy.controller..*.*(..))"
            + "||execution(* com.sybefen.erpdss.dbproxy.service.impl.*.*(..))"
            + "||execution(* com.sybefen.erpdss.dbproxy.manager.*.*(..))"
            + "||execution(* com.sybefen.erpdss.dbproxy.dao.*.*(..))")
    public Object interceptor(ProceedingJoinPoint point) throws Throwable {
        // Assigned only after proceed returns, so in the catch path it is still null and failure
        // logs print a null result.
        Object result = null;
        //获取声明该方法的类的全路径名
        String fullClassName = point.getTarget().getClass().getName();
        //获取被调用的方法名
        String methodName = point.getSignature().getName();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            result = point.proceed();
            stopWatch.stop();
            log.info(" AOP trace {}.{},totalTime:{}ms arg{}, result:{}", fullClassName, methodName, stopWatch.getTime(), point.getArgs(), result);
            return result;
        } catch (Exception e) {
            stopWatch.stop();
            // Only classes whose full name contains "controller" log a full stack trace; deeper
            // layers log just the message, so a failure passing up through several layers is not
            // dumped once per layer.
            if (fullClassName.contains("controller")) {
                log.error(" classname:{},,totalTime:{}ms, methedName:{}, args:{}, result:{},exception", fullClassName, stopWatch.getTime(), methodName, point.getArgs(), result, e);
            } else {
                // ParamIllegalException之类的不打印堆栈
                log.error(" classname:{}, ,totalTime:{}ms,methedName:{}, args:{}, result:{},exception,{}", fullClassName, stopWatch.getTime(), methodName, point.getArgs(), result, e.getMessage());
            }
            throw e;
        }
    }
}
