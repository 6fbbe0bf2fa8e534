/*
 * Handles sql_query_page. It runs the SQL either unpaged or as one page built by
 * PreparingPageSql.toPage, then attaches relational results to each returned row.
 */
package com.sybefen.erpdss.dbproxy.executor.db;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.handler.HandleHelper;

import com.sybefen.erpdss.dbproxy.constant.ExecuteType;
import com.sybefen.erpdss.dbproxy.model.execute.NamedSql;
import com.sybefen.erpdss.dbproxy.model.execute.PreparingPageSql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SqlQueryPageExecutor extends DbExecutor<PreparingPageSql, List<Entity>> {

	protected SqlQueryPageExecutor() {
		super(ExecuteType.sql_query_page);
	}

	@Override
	protected List<Entity> executeConverted(Db db, PreparingPageSql preparingSql) throws SQLException {
		NamedSql namedSql = preparingSql.toNamedSql();
		List<Entity> entities;
		// With noOffset set, the SQL runs exactly as given, so any row limit must be written into
		// the SQL itself.
		if (preparingSql.isNoOffset()) {
			entities = db.query(namedSql.getSql(), namedSql.getParamArray());
		} else {
			// Db.page rewrites the SQL for the requested page, and the handler collects the rows
			// of that page into Entity objects.
			entities = db.page(namedSql.getSql(), preparingSql.toPage(),
					rs -> HandleHelper.handleRs(rs, new ArrayList<>()),
					namedSql.getParamArray());
		}
		// The list overload checks the relational map for null itself, so no guard is needed here.
		SqlQueryExecutor.fillRelation(db, preparingSql, entities);
		return entities;
	}
}
