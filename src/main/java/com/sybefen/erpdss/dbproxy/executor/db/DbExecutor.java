/*
 * Template for executors that run against a given Hutool Db. executeWithDb converts the Dict
 * parameters into T, delegates to executeConverted and logs the elapsed time. Any failure is
 * rethrown as an ExecutorException.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.core.lang.Dict;
import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.exception.ExecutorException;
import com.sybefen.erpdss.dbproxy.executor.ApiExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbExecutor<T, R> extends ApiExecutor<T> {
	private static final Logger log = LoggerFactory.getLogger(DbExecutor.class);

	protected DbExecutor(ExecuteType executeType) {
		super(executeType);
	}

	/**
	 * Subclasses make the actual database call here; checked exceptions such as SQLException are
	 * allowed because executeWithDb wraps them.
	 */
	protected abstract R executeConverted(Db db, T parameters) throws Exception;

	public R executeWithDb(Db db, Dict parameters) {
		// Declared outside the try so the finally block can log it; it stays null when conversion
		// or execution fails.
		R r = null;
		long start = System.currentTimeMillis();
		try {
			T convertedParameters = convertParameters(parameters);
			r = executeConverted(db, convertedParameters);
			return r;
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			log.error("executeWithDb end exception,cost:{},params:{}", cost, parameters, e);
			// A failure is logged twice: once here at error level with the stack trace, and again
			// in finally at info level with a null result.
			throw ExecutorException.wrap(e);
		} finally {
			long cost = System.currentTimeMillis() - start;
			log.info("executeWithDb end,cost:{},params:{},result:{}", cost, parameters, r);
		}
	}
}
