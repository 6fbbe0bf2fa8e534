/*
 * Pairs each result kind with the error code and message sent to callers, and byErrorCode maps a
 * code back to its constant.
 */
package com.sybefen.erpdss.dbproxy.constant;

public enum ResultEnum {
    SUCCESS("s106240000", "success"),
    SYSTEM_LOGIN_ERROR("401", "身份验证失败"),
    SYSTEM_ERROR("500", "system error"),
    API_EXECUTOR_ERROR("5001", "api executor error"),
    DATASOURCE_INIT_FAILED("5002", "数据源初始化失败");


    private final String errorCode;
    private final String errorMessage;

    ResultEnum(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument; an unknown or null code gives null, so callers must check the return value.
     */
    public static ResultEnum byErrorCode(String errorCode) {
        for (ResultEnum resultEnum : ResultEnum.values()) {
            if (resultEnum.getErrorCode().equals(errorCode)) {
                return resultEnum;
            }
        }
        return null;
    }
}
