/*
 * Base for executors tagged with an ExecuteType. A subclass turns a Dict of request parameters
 * into a bean of its type argument T.
 */
package com.sybefen.erpdss.dbproxy.executor;

import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.ClassUtil;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;

/**
 * Base executor; converts the request parameters into the type argument T.
 */
public abstract class ApiExecutor<T> {
	private final ExecuteType executeType;

	protected ApiExecutor(ExecuteType executeType) {
		this.executeType = executeType;
	}

	@SuppressWarnings("unchecked")
	protected T convertParameters(Dict parameters) {
		// The bean class is read from the first type argument of the subclass's generic
		// superclass. A concrete subclass must therefore bind T directly, as the SQL executors do
		// with PreparingSql.
		return (T) parameters.toBean(ClassUtil.getTypeArgument(getClass()));
	}

	public ExecuteType getExecuteType() {
		return executeType;
	}
}
