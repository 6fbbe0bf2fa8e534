/*
 * Handles sql_count. It hands the select to Db.count, which wraps it in a count query, and returns
 * the number of matching rows.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class SqlQueryCountExecutor extends DbExecutor<PreparingSql, Long> {

	protected SqlQueryCountExecutor() {
		super(ExecuteType.sql_count);
	}

	@Override
	protected Long executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		return db.count(namedSql.getSql(), namedSql.getParamArray());
	}
}
