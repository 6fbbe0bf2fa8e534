/*
 * Response body of every API: an error code, a message and the data. A new Result carries
 * ResultEnum.SUCCESS's code and message until an error code is set; the static factories build
 * the success and error forms.
 */
package com.sybefen.erpdss.dbproxy.model.result;

import com.sybefen.erpdss.dbproxy.constant.ResultEnum;

import lombok.Data;

@Data
public class Result<T> {

    private String errCode = ResultEnum.SUCCESS.getErrorCode();

    private String errMsg = ResultEnum.SUCCESS.getErrorMessage();

    private T data;

    public static <T> Result<T> newSuccess() {
        return new Result<>();
    }

    public static <T> Result<T> newSuccess(T data) {
        Result<T> result = new Result<>();
        result.setData(data);
        return result;
    }

    public static <T> Result<T> newError(String msg) {
        return newError(ResultEnum.SYSTEM_ERROR.getErrorCode(), msg);
    }

    public static <T> Result<T> newError(String code, String msg) {
        Result<T> result = new Result<>();
        result.setErrCode(code);
        result.setErrMsg(msg);
        return result;
    }

    public static <T> Result<T> newError(Throwable e) {
        return newError(e.getMessage());
    }
}
