/*
 * Prefixes the given detail with a fixed message saying a parameter is invalid.
 */
package com.sybefen.erpdss.dbproxy.exception;

public class ParamIllegalException extends CommonException {
    public ParamIllegalException(String message) {
        super("参数不合法:" + message);

    }
}
