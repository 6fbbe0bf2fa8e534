/*
 * Routes an ExecuteArg to the database executor registered for its ExecuteType and wraps the
 * output with the caller's reference id. Spring injects every ApiExecutor bean through
 * putExecutors. Only DbExecutor instances are kept in the lookup map, which is filled at injection
 * and only read afterwards.
 */
package com.sybefen.erpdss.dbproxy.executor;

import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.exception.ExecutorException;
import com.sybefen.erpdss.dbproxy.executor.db.DbExecutor;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteArg;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExecutorManager {
    /**
     * Holds one executor per type; if two beans report the same ExecuteType, the later one in the
     * injected list replaces the earlier.
     */
    private final Map<ExecuteType, DbExecutor<?, ?>> dbExecutorMap = new HashMap<>();

    @Autowired
    public void putExecutors(List<ApiExecutor<?>> executors) {
        for (ApiExecutor<?> executor : executors) {
            if (executor instanceof DbExecutor) {
                dbExecutorMap.put(executor.getExecuteType(), (DbExecutor<?, ?>) executor);
            }
        }
    }

    /**
     * The executor converts and runs the body; failures inside it surface as ExecutorException
     * thrown by DbExecutor.executeWithDb.
     */
    public ExecuteResult executeDb(ExecuteArg arg, Db db) {
        DbExecutor<?, ?> executor = dbExecutorMap.get(arg.getExecuteType());
        // A type with no registered executor is reported as an ExecutorException that names the
        // type.
        if (executor == null) {
            throw new ExecutorException("未找到执行器 " + arg.getExecuteType());
        }
        Object result = executor.executeWithDb(db, arg.getBody());
        return new ExecuteResult()
                .setReferenceId(arg.getReferenceId())
                .setBody(result);
    }
}
