/*
 * Manages the data sources behind the proxy. It lists them and can run a per-type test query to
 * mark each one healthy or not. It adds, replaces or removes a named group both in the persisted
 * db Setting and in the live DynamicDataSource. It checks whether the current data source has a
 * sync_obj_record table. getCreateTableSql holds the per-driver DDL for that table.
 */
package com.sybefen.erpdss.dbproxy.service.impl;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.Page;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.db.ds.GlobalDSFactory;
import cn.hutool.setting.GroupedMap;
import cn.hutool.setting.Setting;

import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;
import com.sybefen.erpdss.dbproxy.config.SettingManager;
import com.sybefen.erpdss.dbproxy.model.DataSourceInfo;
import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.service.DataSourceService;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlWrapperPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements DataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    @Autowired
    private DynamicDataSource dataSource;
    @Autowired
    private SettingManager settingManager;

    /**
     * 获取数据源列表及信息
     *
     * @param testDb 是否测试数据源可用性
     */
    @Override
    public Result<List<DataSourceInfo>> getDataSourceInfos(boolean testDb) {
        // The health flags set below are written onto the DataSourceInfo objects this map returns.
        Collection<DataSourceInfo> values = DynamicDataSource.getDsInfoMap().values();
        if (testDb) {
            for (DataSourceInfo dataSourceInfo : values) {
                try {
                    Db db = dataSource.getDb(dataSourceInfo.getName());
                    // The test statement depends on the source's database type, taken from
                    // SqlWrapperPool.
                    String testSql = SqlWrapperPool.get(dataSourceInfo.getDbType()).testSql();
                    db.query(testSql);
                    dataSourceInfo.setHealthy(true);
                } catch (Exception e) {
                    log.info("test sql exception", e);
                    dataSourceInfo.setHealthy(false);
                }
            }
        }
        // The values are copied into a new list for the result.
        return Result.newSuccess(new ArrayList<>(values));
    }

    /**
     * 新增/更新数据源配置
     *
     * @param group      数据源名称
     * @param properties 数据库配置信息
     */
    @Override
    public Result<Void> createOrUpdateDataSource(String group, Map<String, String> properties) {
        Setting dbSetting = settingManager.getDbSetting();
        GroupedMap groupedMap = dbSetting.getGroupedMap();
        // Removing the group first makes this a replace rather than a merge, so keys missing from
        // the new properties do not survive from the old config.
        groupedMap.remove(group);
        groupedMap.putAll(group, properties);
        // DSFactory builds the data source for the group name; the cast requires it to be a
        // DataSourceWrapper, or a ClassCastException is thrown. The factory caches one pool per
        // group, so the old one is closed first and the new properties are used.
        GlobalDSFactory.get().close(group);
        DataSourceWrapper newDs = (DataSourceWrapper) DSFactory.get(group);
        dataSource.addOrUpdateDataSource(group, newDs, dbSetting.getSetting(group));
        // The file is written only after the new data source was built and registered.
        dbSetting.store();
        return Result.newSuccess();
    }

    /**
     * 删除数据源配置
     *
     * @param group 数据源名称
     */
    @Override
    public Result<Void> removeDataSource(String group) {
        // 移除已加载的数据源
        dataSource.removeDataSources(group);
        // Once nothing routes to it, the pool the factory built for the group is closed.
        GlobalDSFactory.get().close(group);
        // 从配置文件中删除配置
        Setting dbSetting = settingManager.getDbSetting();
        GroupedMap groupedMap = dbSetting.getGroupedMap();
        groupedMap.remove(group);
        dbSetting.store();
        return Result.newSuccess();
    }

    /**
     * 检测数据源是否包含sync_obj_record表
     */
    @Override
    public Result<Boolean> checkRecordTable() {
        try {
            // Queries page 0 with size 1 of sync_obj_record through the Db of the pool the dynamic
            // data source currently routes to, so each group keeps its own dialect. Success needs
            // only the table to exist, not any rows.
            dataSource.getCurrentDb().page(Entity.create("sync_obj_record"), Page.of(0, 1));
            return Result.newSuccess(true);
        } catch (Throwable e) {
            log.info("check table exception", e);
            // Any error, from a missing table to an unreachable database, comes back as an error
            // Result instead of being thrown.
            return Result.newError(e);
        }
    }

    @Nonnull
    private static String getCreateTableSql(String driver) {
        String createTableSql;
        switch (driver) {
            case "org.postgresql.Driver":
                createTableSql =
                        "CREATE TABLE sync_obj_record (\n" +
                                "id int8 NOT NULL,\n" +
                                "obj_name varchar NOT NULL,\n" +
                                "md_str varchar NOT NULL,\n" +
                                "data_id varchar NOT NULL,\n" +
                                "data_body text NOT NULL,\n" +
                                "\"version\" int NOT NULL,\n" +
                                "create_time int8 NOT NULL,\n" +
                                "update_time int8 NOT NULL,\n" +
                                "CONSTRAINT sync_obj_record_pk PRIMARY KEY (id)\n" +
                                ");\n" +
                                "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON sync_obj_record (obj_name,data_id);\n";
                break;
            case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                // The SQL Server variant uses a clustered primary key and a nonclustered unique
                // index, both in the dbo schema.
                createTableSql =
                        "CREATE TABLE [dbo].[sync_obj_record] ( " +
                                "[id] bigint NOT NULL, " +
                                "[obj_name] varchar(100) COLLATE Chinese_PRC_CI_AS NOT NULL, " +
                                "[md_str] varchar(32) COLLATE Chinese_PRC_CI_AS NOT NULL, " +
                                "[data_id] varchar(100) COLLATE Chinese_PRC_CI_AS NOT NULL, " +
                                "[data_body] text COLLATE Chinese_PRC_CI_AS NOT NULL, " +
                                "[version] int NOT NULL, " +
                                "[create_time] bigint NOT NULL, " +
                                "[update_time] bigint NOT NULL, " +
                                "CONSTRAINT [PK__sync_obj__3213E83F46CC8028] PRIMARY KEY CLUSTERED ([id])\n" +
                                "WITH\n" +
                                "(PAD_INDEX = OFF, STATISTICS_NORECOMPUTE = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON\n" +
                                ")\n" +
                                "ON [PRIMARY] )\n" +
                                "ON [PRIMARY] TEXTIMAGE_ON [PRIMARY];\n" +
                                "\n" +
                                "ALTER TABLE [dbo].[sync_obj_record]\n" +
                                "\n" +
                                "SET (LOCK_ESCALATION = TABLE);\n" +
                                "\n" +
                                "CREATE UNIQUE NONCLUSTERED INDEX [sync_obj_record_u1]\n" +
                                "ON [dbo].[sync_obj_record] ( [obj_name] ASC, [data_id] ASC );";
                break;
            case "oracle.jdbc.driver.OracleDriver":
            // Both Oracle driver class names share one DDL that uses NUMBER(19) and CLOB types.
            case "oracle.jdbc.OracleDriver":
                createTableSql = "CREATE TABLE sync_obj_record (\n" +
                        "    id NUMBER(19) NOT NULL,\n" +
                        "    obj_name VARCHAR2(255) NOT NULL,\n" +
                        "    md_str VARCHAR2(255) NOT NULL,\n" +
                        "    data_id VARCHAR2(255) NOT NULL,\n" +
                        "    data_body CLOB NOT NULL,\n" +
                        "    version NUMBER(19) NOT NULL,\n" +
                        "    create_time NUMBER(19) NOT NULL,\n" +
                        "    update_time NUMBER(19) NOT NULL,\n" +
                        "    CONSTRAINT sync_obj_record_pk PRIMARY KEY (id)\n" +
                        ");\n" +
                        "\n" +
                        "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON sync_obj_record (obj_name, data_id);";
                break;
            case "com.mysql.cj.jdbc.Driver":
            case "com.mysql.jdbc.Driver":
            // Any unrecognised driver falls through to the MySQL DDL.
            default:
                createTableSql =
                        "CREATE TABLE sync_obj_record ( " +
                                "id INT NOT NULL,\n" +
                                "obj_name VARCHAR(255) NOT NULL,\n" +
                                "md_str VARCHAR(255) NOT NULL,\n" +
                                "data_id VARCHAR(255) NOT NULL,\n" +
                                "data_body TEXT NOT NULL,\n" +
                                "version INT NOT NULL,\n" +
                                "create_time BIGINT NOT NULL,\n" +
                                "update_time BIGINT NOT NULL,\n" +
                                "PRIMARY KEY (id) " +
                                ");\n" +
                                "\n" +
                                "CREATE UNIQUE INDEX sync_obj_record_obj_name_idx ON\n" +
                                "sync_obj_record (obj_name,\n" +
                                "data_id);";
                break;
        }
        return createTableSql;
    }
}
