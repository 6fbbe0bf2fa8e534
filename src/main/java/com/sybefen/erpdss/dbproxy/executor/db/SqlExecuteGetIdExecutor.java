/*
 * Handles sql_execute_get_id. It runs the statement like sql_execute but returns the key that
 * Db.executeForGeneratedKey reads back, such as the auto-increment id of an inserted row.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class SqlExecuteGetIdExecutor extends DbExecutor<PreparingSql, Long> {

	protected SqlExecuteGetIdExecutor() {
		super(ExecuteType.sql_execute_get_id);
	}

	@Override
	protected Long executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		// Null comes back when the statement generates no key.
		return db.executeForGeneratedKey(namedSql.getSql(), namedSql.getParamArray());
	}
}
