/*
 * Routes each JDBC call to one of several named pools, chosen by the key that DsHolder holds for
 * the current thread. addOrUpdateDataSource configures and initialises a Druid pool. It then
 * records the pool in the instance map used for routing and in a static info map (name, db type,
 * SQL Server 2008 flag), which other code reads without a bean reference. Every add or remove
 * passes the map to the parent again and calls afterPropertiesSet, so the parent rebuilds its
 * resolved targets. getCurrentDb and getDb wrap the routed pool in a hutool Db and pick a
 * dedicated dialect for SQL Server 2008.
 */
package com.sybefen.erpdss.dbproxy.config;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.JarClassLoader;
import cn.hutool.core.lang.Singleton;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.setting.Setting;

import com.alibaba.druid.DbType;
import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.sybefen.erpdss.dbproxy.constant.ResultEnum;
import com.sybefen.erpdss.dbproxy.exception.CommonException;
import com.sybefen.erpdss.dbproxy.model.DataSourceInfo;
import com.sybefen.erpdss.dbproxy.utils.DsHolder;
import com.sybefen.erpdss.dbproxy.utils.sql.SqlServer2008Dialect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);
    // 存储所有配置的数据源
    private final ConcurrentHashMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();

    /**
     * Static and kept in insertion order, so getDataSourceKeys lists keys in the order pools were
     * added, and all instances share it.
     */
    private static final Map<String, DataSourceInfo> dsInfoMap = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * The empty map is registered at once because the parent's afterPropertiesSet rejects a null
     * target map.
     */
    public DynamicDataSource() {
        // 设置默认的目标数据源映射
        super.setTargetDataSources(targetDataSources);
    }

    /**
     * A null or unmatched key falls back to the parent's default target, which none of this code
     * sets, so the parent then throws IllegalStateException.
     */
    @Override
    protected String determineCurrentLookupKey() {
        // 根据当前线程中的上下文信息来决定使用哪个数据源
        return DsHolder.get();
    }

    /**
     * 添加数据源
     *
     * @param dataSourceKey 数据源Key
     * @param dataSource    数据源
     */
    public void addOrUpdateDataSource(String dataSourceKey, DataSourceWrapper dataSource, Setting setting) {
        // Steps run in order: the pool is configured, then initialised, and it is only registered
        // once init succeeds. An SQLException leaves both maps untouched and surfaces as a
        // CommonException with DATASOURCE_INIT_FAILED. Reusing a key replaces the earlier entry in
        // both maps.
        try {
            // The cast expects the wrapper to hold a DruidDataSource, which DataSourceConfig
            // arranges by installing DruidDSFactory.
            DruidDataSource raw = (DruidDataSource) dataSource.getRaw();
            // The key becomes the pool name, which is how this pool is labelled in Druid's stats.
            raw.setName(dataSourceKey);
            // 对于单个连接失败是否通过自动准备的 EvictionIdleConnections 带外线程关闭来中断获取连接操作的配置项
            // 也就是说, 某个连接出错了, 是否快速断开现有的连接, 报错。 不会去尝试其他的连接
            raw.setBreakAfterAcquireFailure(setting.getBool("breakAfterAcquireFailure", true));
            // 报错backoff时间：timeBetweenConnectMillis * connectionErrorRetryAttempts
            raw.setConnectionErrorRetryAttempts(setting.getInt("connectionErrorRetryAttempts", 100));
            // 慢日志， 10s打印堆栈
            StatFilter statFilter = new StatFilter();
            statFilter.setLogSlowSql(true);
            // Statements that take longer than 10000 ms (10 s) are logged as slow, and merging
            // groups statements that differ only in literal values into one stats entry.
            statFilter.setSlowSqlMillis(10000L);
            statFilter.setMergeSql(true);
            raw.setProxyFilters(Collections.singletonList(statFilter));


            String driverJarPath = setting.get("driverJarPath");
            // Lets each pool load its JDBC driver from a jar outside the classpath, and this must
            // happen before init loads the driver; a blank or missing driverJarPath keeps the
            // default loader.
            if (StrUtil.isNotBlank(driverJarPath)) {
                JarClassLoader jarClassLoader = ClassLoaderUtil.getJarClassLoader(FileUtil.file(driverJarPath));
                raw.setDriverClassLoader(jarClassLoader);
                log.info("driver class will load by {}", driverJarPath);
            }
            String driverName = raw.getDriverClassName();
            // The connection property is added only for these two Oracle driver class names, and
            // it has to be set before init opens connections.
            if ("oracle.jdbc.OracleDriver".equalsIgnoreCase(driverName) || "oracle.jdbc.driver.OracleDriver".equalsIgnoreCase(driverName)) {
                raw.addConnectionProperty("oracle.jdbc.J2EE13Compliant", "true");
            }
            raw.init();

            String dbType = raw.getDbType();
            // Druid leaves dbType empty for URLs it does not recognise; a UCanAccess URL is then
            // labelled "access", and any other unrecognised URL keeps the empty type.
            if (StringUtils.isEmpty(dbType)) {
                if (setting.get("url").startsWith("jdbc:ucanaccess:")) {
                    dbType = "access";
                }
            }
            DataSourceInfo dataSourceInfo = DataSourceInfo.builder()
                    .name(dataSourceKey)
                    .dbType(dbType)
                    .build();
            // The SQL Server 2008 flag is taken from the setting only for pools that Druid reports
            // as sqlserver.
            if (DbType.sqlserver.name().equals(dbType)) {
                dataSourceInfo.setSqlserver2008(setting.getBool("isSqlServer2008", false));
            }

            targetDataSources.put(dataSourceKey, dataSource);
            dsInfoMap.put(dataSourceKey, dataSourceInfo);
            // 更新目标数据源映射
            super.setTargetDataSources(targetDataSources);
            log.info("addOrUpdateDataSource success,{},{}", dataSourceKey, dataSourceInfo);
        } catch (SQLException e) {
            log.error("init datasource error", e);
            throw new CommonException(String.format("数据源初始化失败,%s,%s", dataSourceKey, ExceptionUtil.getRootCauseMessage(e)))
                    .setErrorCode(ResultEnum.DATASOURCE_INIT_FAILED.getErrorCode());
        }
        // Reached only on success, since the catch rethrows; it rebuilds the parent's resolved map
        // from targetDataSources so the new key can be routed.
        afterPropertiesSet();
    }

    /**
     * 移除数据源
     */
    public void removeDataSources(String dataSourceKey) {
        // TODO 添加一个备注备份，然后需要提供一个办法查看
        targetDataSources.remove(dataSourceKey);
        // Removing a key that is absent leaves both maps as they were; once it is gone,
        // DsInterceptor rejects requests that still name it, because it checks getDataSourceKeys.
        dsInfoMap.remove(dataSourceKey);
        super.setTargetDataSources(targetDataSources);
        // Re-resolves the targets so routing stops using the removed pool at once.
        afterPropertiesSet();
    }

    public static List<String> getDataSourceKeys() {
        // 返回副本，调用方修改不影响内部数据
        return new ArrayList<>(dsInfoMap.keySet());
    }

    public static Map<String, DataSourceInfo> getDsInfoMap() {
        // A read-only view over the live map, so callers see later additions and removals but
        // cannot change it.
        return MapUtil.unmodifiable(dsInfoMap);
    }

    public static String getCurrentDbType() {
        // Relies on the key that DsInterceptor put into DsHolder for this request's thread.
        return dsInfoMap.get(DsHolder.get()).getDbType();
    }

    public static DataSourceInfo getCurrentDsInfo() {
        return dsInfoMap.get(DsHolder.get());
    }

    public Db getCurrentDb() {
        // The parent resolves the pool from the current thread's DsHolder key.
        DataSource dataSource = determineTargetDataSource();
        Db db;
        // Only a pool flagged as SQL Server 2008 gets the shared SqlServer2008Dialect instance;
        // for any other pool hutool picks the dialect from the data source.
        if (getCurrentDsInfo().isSqlserver2008()) {
            // TODO 换成SqlServer2012Dialect 2012是否支持offset
            db = Db.use(dataSource, Singleton.get(SqlServer2008Dialect.class));
        } else {
            db = Db.use(dataSource);
        }
        return db;
    }

    public Db getDb(String groupName) {
        // Sets the thread's key as a side effect, so later calls on this thread keep routing to
        // groupName until DsHolder is changed or cleared.
        DsHolder.setThreadKey(groupName);
        return getCurrentDb();
    }

}
