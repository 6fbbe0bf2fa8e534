/*
 * Handles sql_query_string. It runs the SQL through Db.queryString and returns the first column of
 * the first row as a string, which suits single-value lookups.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class SqlQueryStringExecutor extends DbExecutor<PreparingSql, String> {

	protected SqlQueryStringExecutor() {
		super(ExecuteType.sql_query_string);
	}

	@Override
	protected String executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		return db.queryString(namedSql.getSql(), namedSql.getParamArray());
	}
}
