/*
 * Builds the primary DynamicDataSource bean from db.setting, turning each group in the file into
 * one named Druid pool. Global hutool db options are applied and the Druid factory is installed
 * before any pool is fetched, because DSFactory.get creates pools through the current factory.
 * Startup fails with ServiceStartException when the setting has no groups.
 */
package com.sybefen.erpdss.dbproxy.config;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.GlobalDbConfig;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.db.ds.DataSourceWrapper;
import cn.hutool.db.ds.druid.DruidDSFactory;
import cn.hutool.setting.Setting;

import com.sybefen.erpdss.dbproxy.exception.ServiceStartException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DataSourceConfig {
    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);
    @Autowired
    private SettingManager settingManager;

    @Bean
    @Primary
    public DynamicDataSource dynamicDataSource() {
        Setting setting = settingManager.getDbSetting();
        List<String> groups = setting.getGroups();
        if (groups.isEmpty()) {
            throw new ServiceStartException("需要配置db.setting");
        }
        configGlobalDbConfig(setting);
        DSFactory.setCurrentDSFactory(new DruidDSFactory(setting));
        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        for (String group : groups) {
            // The ungrouped part holds global options such as caseInsensitive, not a pool.
            if (StrUtil.isEmpty(group)) {
                continue;
            }
            // The cast relies on the factory wrapping each pool in a DataSourceWrapper; the group
            // name becomes the key that requests later select with the db-dskey header.
            DataSourceWrapper datasource = (DataSourceWrapper) DSFactory.get(group);
            // 这个group可以获取所有配置
            Setting groupSetting = setting.getSetting(group);

            dynamicDataSource.addOrUpdateDataSource(group, datasource, groupSetting);

        }
        return dynamicDataSource;
    }

    /**
     * Reads caseInsensitive from the ungrouped part of db.setting and defaults to false when it is
     * absent.
     */
    private void configGlobalDbConfig(Setting setting) {
        //  忽略大小写判断是否要处理表名、字段名
        GlobalDbConfig.setCaseInsensitive(setting.getBool("caseInsensitive", false));
    }
}
