/*
 * Handles sql_execute. It turns the PreparingSql into SQL and a parameter array through NamedSql,
 * runs the statement with Db.execute and returns the affected row count.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class SqlExecuteExecutor extends DbExecutor<PreparingSql, Integer> {

	protected SqlExecuteExecutor() {
		super(ExecuteType.sql_execute);
	}

	@Override
	protected Integer executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		return db.execute(namedSql.getSql(), namedSql.getParamArray());
	}
}
