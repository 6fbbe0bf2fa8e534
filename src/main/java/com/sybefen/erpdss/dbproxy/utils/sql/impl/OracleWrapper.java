/*
 * Oracle variant keyed by Druid's oracle type name. It tests with a query against DUAL.
 */
package com.sybefen.erpdss.dbproxy.utils.sql.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.DbType;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapper;

public class OracleWrapper extends SqlWrapper {
    public OracleWrapper() {
        super(DbType.oracle.name());
    }

    @Override
    public String wrapLimit(String sql, int limit) {
        // Wraps the query as a subquery filtered by rownum and adds a rownum_ column. With limit
        // 10, rows up to rownum 10 are kept.
        return "SELECT row_.*, rownum rownum_ from ( "
                + StrUtil.removeSuffix(sql, ";")
                + " ) row_ where rownum <= " + limit;
    }

    @Override
    public String testSql() {
        return "SELECT 1 FROM DUAL";
    }
}
