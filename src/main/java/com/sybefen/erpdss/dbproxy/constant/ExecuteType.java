package com.sybefen.erpdss.dbproxy.constant;

/**
 * 执行类型
 */
public enum ExecuteType {
    /**
     * 普通查询
     */
    sql_query,
    /**
     * 分页查询
     */
    sql_query_page,
    /**
     * 查询字符串
     */
    sql_query_string,
    /**
     * 获取单个值
     */
    sql_query_one,
    /**
     * count查询
     */
    sql_count,
    /**
     * 执行SQL语句且获取执行后的自增id
     */
    sql_execute_get_id,
    /**
     * 执行SQL语句
     */
    sql_execute;
}
