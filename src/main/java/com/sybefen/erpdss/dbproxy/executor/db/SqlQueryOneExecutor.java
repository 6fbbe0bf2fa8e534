/*
 * Handles sql_query_one. It fetches a single row with Db.queryOne and, when a row exists and
 * relational queries were given, attaches their results through SqlQueryExecutor.fillRelation.
 * Null is returned when nothing matches.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class SqlQueryOneExecutor extends DbExecutor<PreparingSql, Entity> {

	protected SqlQueryOneExecutor() {
		super(ExecuteType.sql_query_one);
	}

	@Override
	protected Entity executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		Entity entity = db.queryOne(namedSql.getSql(), namedSql.getParamArray());
		// Both checks are needed because the single-entity fillRelation checks neither the entity
		// nor the relational map.
		if (entity != null && preparingSql.getRelationalQueryMap() != null) {
			SqlQueryExecutor.fillRelation(db, preparingSql, entity);
		}
		return entity;
	}
}
