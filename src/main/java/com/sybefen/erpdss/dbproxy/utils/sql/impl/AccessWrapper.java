/*
 * Access variant: limits rows with TOP and tests with a query against DUAL.
 */
package com.sybefen.erpdss.dbproxy.utils.sql.impl;

import cn.hutool.core.util.StrUtil;

import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapper;

public class AccessWrapper extends SqlWrapper {
    public AccessWrapper() {
        super("access");
    }

    @Override
    public String wrapLimit(String sql, int limit) {
        // The match ignores case and needs a trailing space: "SELECT a" with 5 becomes "select top
        // 5 a".
        return StrUtil.replaceFirst(sql, "select ", "select top " + limit + " ", true);
    }

    @Override
    public String testSql() {
        return "SELECT 1 FROM DUAL";
    }
}
