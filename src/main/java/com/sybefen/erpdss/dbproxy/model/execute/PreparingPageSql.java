/*
 * Adds paging to PreparingSql, with limit 100 and offset 0 by default.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.db.Page;

import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapperPool;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@Accessors(chain = true)
public class PreparingPageSql extends PreparingSql {

    private int limit = 100;
    private int offset = 0;
    private boolean noOffset = false;

    public Page toPage() {
        // The page number is offset divided by limit, rounded down: offset 250 with limit 100
        // gives page 2 of size 100.
        return Page.of(offset/limit, limit);
    }

    @Override
    public NamedSql toNamedSql() {
        // When noOffset is set, the pooled wrapper adds only the limit to the SQL, and offset is
        // not applied.
        if (noOffset){
            String sql = SqlWrapperPool.get().wrapLimit(this.getSql(), this.getLimit());
            return new NamedSql(sql, this.getParameters());
        }
        return super.toNamedSql();
    }
}
