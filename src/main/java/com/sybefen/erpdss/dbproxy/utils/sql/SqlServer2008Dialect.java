/*
 * Pages a query for SQL Server by wrapping it in a ROW_NUMBER() common table expression named
 * temp_datas, instead of using the parent dialect's page syntax.
 */
package com.sybefen.erpdss.dbproxy.utils.sql;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Page;
import cn.hutool.db.dialect.impl.SqlServer2012Dialect;
import cn.hutool.db.sql.SqlBuilder;

public class SqlServer2008Dialect extends SqlServer2012Dialect {
    private static final long serialVersionUID = -2322909872799366507L;

    @Override
    protected SqlBuilder wrapPageSql(SqlBuilder find, Page page) {
        String originalSQL = find.toString();
        originalSQL = StrUtil.trim(originalSQL);
        originalSQL = StrUtil.removeSuffix(originalSQL, ";");
        String orderByString;
        // OVER() needs an ordering. Without an ORDER BY of the outer query, a constant
        // CURRENT_TIMESTAMP is used; an ORDER BY followed by more ')' than '(' sits in a subquery
        // or an OVER() and stays. Otherwise the last ORDER BY clause is cut off the query and
        // moved into OVER().
        int orderByIndex = StrUtil.lastIndexOfIgnoreCase(originalSQL, "order by");
        String lastOrderBy = orderByIndex < 0 ? null : originalSQL.substring(orderByIndex);
        if (lastOrderBy == null || StrUtil.count(lastOrderBy, ')') > StrUtil.count(lastOrderBy, '(')) {
            orderByString = "ORDER BY CURRENT_TIMESTAMP";
        } else {
            orderByString = lastOrderBy;
            originalSQL = originalSQL.substring(0, orderByIndex);
        }
        // Parameters carry over in order because the page bounds are appended as literals. The
        // six-character cut assumes the query starts with SELECT. Bounds are 1-based and
        // inclusive: start 20 and end 30 give BETWEEN 21 AND 30.
        SqlBuilder newSql = new SqlBuilder().addParams(find.getParamValueArray());
        //适合2008：ROW_NUMBER() 分页，去掉原语句开头的 "SELECT"
        newSql.append("WITH temp_datas AS(")
                .append("SELECT ROW_NUMBER() OVER (")
                .append(orderByString)
                .append(") as __rn,")
                .append(originalSQL.substring(6))
                .append(")")
                .append(" SELECT * FROM temp_datas WHERE __rn BETWEEN ")
                .append((page.getStartPosition() + 1))
                .append(" AND ")
                .append(page.getEndPosition())
                .append(" ORDER BY __rn");
        return newSql;
    }
}
