/*
 * Describes one configured data source: its group name, the database type Druid reports, whether
 * it is a SQL Server 2008 that needs its own paging dialect, and the result of the last health
 * test (null until tested).
 */
package com.sybefen.erpdss.dbproxy.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DataSourceInfo {

    private String name;

    private String dbType;

    private boolean sqlserver2008;

    private Boolean healthy;
}
