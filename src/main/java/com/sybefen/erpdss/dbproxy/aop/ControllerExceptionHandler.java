/*
 * Turns any exception that escapes a controller into a Result body instead of a servlet error
 * page. When a CommonException sits anywhere in the cause chain, its error code is reported with
 * its message, or with the root cause's message if its own is null. Any other exception yields a
 * Result that holds only its own message, through the single-argument Result.newError.
 */
package com.sybefen.erpdss.dbproxy.aop;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.sybefen.erpdss.dbproxy.exception.CommonException;
import com.sybefen.erpdss.dbproxy.model.result.Result;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class ControllerExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Result<Void> commonExceptionHandler(HttpServletResponse response, Exception e) {
        // 查找异常链中的CommonException
        CommonException commonException = (CommonException) ExceptionUtil.getCausedBy(e, CommonException.class);
        if (commonException != null) {
            String msg = commonException.getMessage();
            // A CommonException built without a message would give a null msg, so the message of
            // the deepest cause is reported instead.
            if (msg == null) {
                msg = ExceptionUtil.getRootCauseMessage(commonException);
            }
            return Result.newError(commonException.getErrorCode(), msg);
        }
        return Result.newError(e.getMessage());
    }
}
