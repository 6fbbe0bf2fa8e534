/*
 * Runtime exception that carries an optional error code. When no code is set, getErrorCode falls
 * back to the system-error code, and getResultEnum looks that code up in ResultEnum.
 */
package com.sybefen.erpdss.dbproxy.exception;

import com.sybefen.erpdss.dbproxy.constant.ResultEnum;

public class CommonException extends RuntimeException {
	private static final long serialVersionUID = 2536168389500428119L;

	public CommonException() {
		this(null, null);
	}

	public CommonException(String message) {
		this(message, null);
	}

	public CommonException(Throwable cause) {
		// A non-null cause supplies its own message, so wrapping keeps the original text.
		this(cause != null ? cause.getMessage() : null, cause);
	}

	public CommonException(String message, Throwable cause) {
		super(message);
		// initCause runs only for a non-null cause.
		if (cause != null)
			super.initCause(cause);
	}

	public static CommonException error(String message) {
		return new CommonException(message);
	}

	private String errorCode;

	/**
	 * Returns this so the call can be chained after construction, as in
	 * CommonException.error(msg).setErrorCode(code).
	 */
	public CommonException setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getErrorCode() {
		return errorCode != null ? errorCode : ResultEnum.SYSTEM_ERROR.getErrorCode();
	}

	public ResultEnum getResultEnum() {
		return ResultEnum.byErrorCode(getErrorCode());
	}
}
