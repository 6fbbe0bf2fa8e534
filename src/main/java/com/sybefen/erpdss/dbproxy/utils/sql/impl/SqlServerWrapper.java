/*
 * SQL Server variant keyed by Druid's sqlserver name that keeps the base SELECT 1 test.
 */
package com.sybefen.erpdss.dbproxy.utils.sql.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.DbType;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapper;

public class SqlServerWrapper extends SqlWrapper {
    public SqlServerWrapper() {
        super(DbType.sqlserver.name());
    }

    @Override
    public String wrapLimit(String sql, int limit) {
        // Like Access, the first "select " in any case becomes "select top N ".
        return StrUtil.replaceFirst(sql, "select ", "select top " + limit + " ", true);
    }
}
