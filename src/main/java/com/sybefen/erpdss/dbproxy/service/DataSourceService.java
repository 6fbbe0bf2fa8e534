/*
 * Contract for managing named data sources: listing them with a testDb flag, creating or updating
 * one from a string config map, removing one, and checking that the SQL record table exists.
 */
package com.sybefen.erpdss.dbproxy.service;

import com.sybefen.erpdss.dbproxy.model.DataSourceInfo;
import com.sybefen.erpdss.dbproxy.model.result.Result;

import java.util.List;
import java.util.Map;

public interface DataSourceService {

    /**
     * 查询所有数据源
     */
    Result<List<DataSourceInfo>> getDataSourceInfos(boolean testDb);


    Result<Void> createOrUpdateDataSource(String dataSourceName, Map<String, String> config);


    Result<Void> removeDataSource(String dataSourceName);

    /***
     * 校验sql记录表是否存在
     */
    Result<Boolean> checkRecordTable();


}
