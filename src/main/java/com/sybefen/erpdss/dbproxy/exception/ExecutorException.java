/*
 * Exception for executor failures. Whatever code is set, getErrorCode always reports the API
 * executor error code.
 */
package com.sybefen.erpdss.dbproxy.exception;

import com.sybefen.erpdss.dbproxy.constant.ResultEnum;

public class ExecutorException extends CommonException {
	private static final long serialVersionUID = -6656073201611509052L;

	public ExecutorException() {
		this(null, null);
	}

	/**
	 * Avoids double wrapping: an ExecutorException is returned as it is, and any other exception
	 * becomes the cause of a new one carrying the same message.
	 */
	public static ExecutorException wrap(Exception e) {
		if (e instanceof ExecutorException) {
			return (ExecutorException) e;
		}
		return new ExecutorException(e);
	}

	public ExecutorException(String message) {
		this(message, null);
	}

	public ExecutorException(Throwable cause) {
		this(cause != null ? cause.getMessage() : null, cause);
	}

	public ExecutorException(String message, Throwable cause) {
		super(message);
		if (cause != null)
			super.initCause(cause);
	}

	@Override
	public String getErrorCode() {
		// Any code given to setErrorCode is ignored here.
		return ResultEnum.API_EXECUTOR_ERROR.getErrorCode();
	}
}
