/*
 * Base for per-database SQL helpers: a type key, a row-limit rewrite and a connection test query.
 */
package com.sybefen.erpdss.dbproxy.utils.sql;

import cn.hutool.core.util.StrUtil;

public abstract class SqlWrapper {
    private final String dbType;

    public String wrapLimit(String sql, int limit) {
        // One trailing semicolon is dropped, so "select a;" with 5 becomes "select a limit 5".
        return StrUtil.removeSuffix(sql, ";") + " limit " + limit;
    }


    public SqlWrapper(String dbType) {
        this.dbType = dbType;
    }


    public String testSql() {
        return "SELECT 1";
    }

    public String getDbType() {
        return dbType;
    }
}
