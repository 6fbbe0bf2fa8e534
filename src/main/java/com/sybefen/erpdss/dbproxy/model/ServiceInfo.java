/*
 * Build coordinates of the running service together with its data sources.
 */
package com.sybefen.erpdss.dbproxy.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ServiceInfo {

    private String version;

    private String group;

    private String artifact;

    private String time;

    private List<DataSourceInfo> dataSourceInfoList;
}
