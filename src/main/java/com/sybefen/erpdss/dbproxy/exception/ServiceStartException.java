/*
 * Prefixes the given detail with a fixed message saying the service failed to start.
 */
package com.sybefen.erpdss.dbproxy.exception;

public class ServiceStartException extends CommonException {

    public ServiceStartException(String message) {
        super("服务启动失败:" + message);

    }
}
