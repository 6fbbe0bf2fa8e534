/*
 * Fallback wrapper keyed by Druid's "other" type that keeps the base LIMIT and SELECT 1.
 */
package com.sybefen.erpdss.dbproxy.utils.sql.impl;

import com.alibaba.druid.DbType;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapper;

public class DefaultWrapper extends SqlWrapper {
    public DefaultWrapper() {
        super(DbType.other.name());
    }
}
