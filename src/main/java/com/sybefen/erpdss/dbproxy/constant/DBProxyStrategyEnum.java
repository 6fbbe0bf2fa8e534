/*
 * Names the database execution strategies the proxy can choose between.
 */
package com.sybefen.erpdss.dbproxy.constant;

/**
 * 执行策略
 */
public enum DBProxyStrategyEnum {
    DEFAULT_STRATEGY,
    MYSQL,
    MYSQL_CJ,
    SQLSERVER,
    PGSQL,
    ORACLE
}
