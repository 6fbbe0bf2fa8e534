/*
 * Runs one database operation, or a chain of them, through ExecutorManager on the current Db of
 * the dynamic data source. For a chain, checkArgs first rejects bad references before anything
 * runs. Then each ExecuteArg runs in order: values from earlier results are copied into its body,
 * it executes, and its result body is stored under its referenceId in a Dict shared by all steps.
 * When isTx() is set, the whole chain runs inside one hutool Db.tx call on a single transactional
 * Db.
 */
package com.sybefen.erpdss.dbproxy.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;
import com.sybefen.erpdss.dbproxy.exception.ExecutorException;
import com.sybefen.erpdss.dbproxy.executor.ExecutorManager;
import com.sybefen.erpdss.dbproxy.model.execute.BeanPathPair;
import com.sybefen.erpdss.dbproxy.model.execute.CompositeExecuteArg;
import com.sybefen.erpdss.dbproxy.model.execute.CompositeExecuteResult;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteArg;
import com.sybefen.erpdss.dbproxy.model.execute.ExecuteResult;
import com.sybefen.erpdss.dbproxy.model.result.Result;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiExecuteServiceImpl {

    private final static Logger log = Logger.getLogger(ApiExecuteServiceImpl.class.getName());

    @Autowired
    private ExecutorManager executorManager;
    @Autowired
    private DynamicDataSource dataSource;

    /**
     * 连续执行多个操作，并在内部参照引用，可选在同一事务中执行
     */
    public Result<CompositeExecuteResult> compositeExecute(CompositeExecuteArg compositeArg) {
        // The Db is fetched before validation; in the transactional branch the Db handed to the
        // callback is used instead.
        Db db = dataSource.getCurrentDb();
        CompositeExecuteResult result = new CompositeExecuteResult();
        // 简单校验
        checkArgs(compositeArg);
        // Maps each executed step's referenceId to its result body; later steps read their
        // referenced values from here.
        Dict referencableObj = new Dict();
        if (compositeArg.isTx()) {
            try {
                // Every step runs on the transaction's Db; a SQLException from tx is rethrown
                // unchecked as ExecutorException.
                db.tx(txDb -> executeInOrder(compositeArg, referencableObj, txDb, result));
            } catch (SQLException throwables) {
                throw new ExecutorException(throwables);
            }
        } else {
            executeInOrder(compositeArg, referencableObj, db, result);
        }
        // The result holds one ExecuteResult per arg, in execution order.
        return Result.newSuccess(result);
    }

    private void executeInOrder(CompositeExecuteArg arg,
                                Dict referencableObj,
                                Db db,
                                CompositeExecuteResult result) {
        for (ExecuteArg executeArg : arg.getArgs()) {
            Dict body = executeArg.getBody();
            List<BeanPathPair> referenceRelationMap = executeArg.parseReferenceRelationMap();
            for (BeanPathPair beanPathPair : referenceRelationMap) {
                // The source path starts with an earlier referenceId, as checkArgs enforces; for a
                // body value "#{a.id}" this reads the "id" entry of the body stored under "a".
                Object value = beanPathPair.getSourcePath().get(referencableObj);
                beanPathPair.getDestPath().set(body, value);
            }
            ExecuteResult singleResult = executorManager.executeDb(executeArg, db);
            result.add(singleResult);
            // 执行完成后，记录前置引用信息。
            referencableObj.put(singleResult.getReferenceId(), singleResult.getBody());
        }
    }

    /**
     * 执行一个数据库操作，未传入 db 时使用当前数据源
     */
    public Result<ExecuteResult> execute(ExecuteArg arg, Db db) {
        if (db == null) {
            // A null Db falls back to the data source's current Db; otherwise the caller's Db, for
            // example a transactional one, is used as given.
            db = dataSource.getCurrentDb();
        }
        return Result.newSuccess(executorManager.executeDb(arg, db));
    }

    /**
     * Walks the args in order, keeping the referenceIds seen so far. Each arg may reference only
     * ids from earlier args, and no id may repeat. Example: A("a"), then B referencing "#{a.x}"
     * passes; if B referenced "b", its own id, it would fail.
     */
    private void checkArgs(CompositeExecuteArg arg) {
        // 前面已出现、可被引用的 referenceId
        LinkedHashSet<String> referencable = new LinkedHashSet<>();
        for (ExecuteArg executeArg : arg.getArgs()) {
            List<BeanPathPair> pairList = executeArg.parseReferenceRelationMap();
            LinkedHashSet<String> referenceIds = pairList.stream()
                    // The first pattern part of a source expression is the referenceId it points
                    // to, e.g. "a" for "a.x".
                    .map(pair -> pair.getSourcePath().getPatternParts().get(0))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // 找到引用列表中不在可引用列表中的部分
            Collection<String> referenceNotfound = CollUtil.subtract(referenceIds, referencable);
            if (!referenceNotfound.isEmpty()) {
                throw new ExecutorException("以下引用顺序不正确，或无法找到引用对象。" + referenceNotfound);
            }
            // Added only after the check above, so a step cannot reference itself; a second
            // identical id makes add return false.
            if (!referencable.add(executeArg.getReferenceId())) {
                throw new ExecutorException("referenceId重复：" + executeArg.getReferenceId());
            }
        }
        log.info("checkArgs: " + referencable);
    }

}
