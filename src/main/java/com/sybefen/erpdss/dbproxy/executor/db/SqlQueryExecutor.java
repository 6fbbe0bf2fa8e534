/*
 * Handles sql_query. It runs the SQL, returns every row as an Entity, and then attaches related
 * rows when relational queries are given. Its static fillRelation helpers are shared with the
 * single-row and paged query executors.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingSql;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

@Service
public class SqlQueryExecutor extends DbExecutor<PreparingSql, List<Entity>> {

	protected SqlQueryExecutor() {
		super(ExecuteType.sql_query);
	}

	@Override
	protected List<Entity> executeConverted(Db db, PreparingSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		List<Entity> entities = db.query(namedSql.getSql(), namedSql.getParamArray());
		// Relations are filled after the main query so that each row's columns can serve as
		// parameters for its sub-queries.
		fillRelation(db, preparingSql, entities);
		return entities;
	}

	/**
	 * Does nothing when no relational queries are given. Otherwise it runs one sub-query per
	 * relation per row, so 10 rows with 2 relations cost 20 extra queries.
	 */
	static void fillRelation(Db db, PreparingSql preparingSql, List<Entity> entities) throws SQLException {
		if (preparingSql.getRelationalQueryMap() != null) {
			for (Entity entity : entities) {
				fillRelation(db, preparingSql, entity);
			}
		}
	}

	/**
	 * Runs each relational query with the entity's columns as extra parameters
	 * and stores the result list in the entity under the relation key.
	 */
	@SneakyThrows
	static void fillRelation(Db db, PreparingSql preparingSql, Entity entity) throws SQLException {
		for (Map.Entry<String, String> entry : preparingSql.getRelationalQueryMap().entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// setSql acts on the clone, so the base request keeps its own SQL for the next
			// relation.
			PreparingSql relationalSql = preparingSql.clone().setSql(value);
			// Row columns are put in after the request parameters, so a column overrides a request
			// parameter of the same name.
			relationalSql.getParameters().putAll(entity);
			NamedSql namedSql = relationalSql.toNamedSql();
			List<Entity> relationEntities = db.query(namedSql.getSql(), namedSql.getParamArray());
			// The related rows are stored as a List<Entity> inside the parent row under the
			// relation's key.
			entity.put(key, relationEntities);
		}
	}
}
