/*
 * Finds the setting directory and loads db.setting, user.setting and env.setting from it when the
 * bean initialises. The directory is the setting.dir property, or a "setting" folder under the
 * working directory when that property is empty. Startup fails with ServiceStartException if
 * db.setting or user.setting has no content; env.setting is read into EnvProp at once, a key it
 * lacks keeps its default, and a missing or empty env.setting is written with the defaults. Both
 * user.setting and env.setting are then watched, and each successful reload rebuilds UserSetting
 * or updates EnvProp. baseDir is set only in afterPropertiesSet, so getDbSetting depends on Spring
 * completing that before it injects this bean into DataSourceConfig.
 */
package com.sybefen.erpdss.dbproxy.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.setting.SettingUtil;

import com.sybefen.erpdss.dbproxy.exception.ServiceStartException;
import com.sybefen.erpdss.dbproxy.model.UserSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SettingManager implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SettingManager.class);
    /**
     * The #{null} default leaves the field null when the property is missing, and the
     * StrUtil.isEmpty check in afterPropertiesSet treats that as unset.
     */
    @Value("${setting.dir:#{null}}")
    private String baseDirByProp;
    private String baseDir;

    private UserSetting userSetting;

    @Override
    public void afterPropertiesSet() {
        String workingDir = System.getProperty("user.dir");
        log.debug("workingDir: {}", workingDir);
        baseDir = StrUtil.isEmpty(baseDirByProp) ? workingDir + FileUtil.FILE_SEPARATOR + "setting" : baseDirByProp;
        log.debug("baseDir: {}", baseDir);
        Setting dbSetting = getDbSetting();
        if (dbSetting.isEmpty()) {
            throw new ServiceStartException("need set db.setting in " + baseDir);
        }
        autoLoadUserSetting();
        autoLoadEnvSetting();
    }

    private void autoLoadUserSetting() {
        Setting settingFile = SettingUtil.get(baseDir + FileUtil.FILE_SEPARATOR + "user.setting");
        if (settingFile.isEmpty()) {
            throw new ServiceStartException("need set user.setting in " + baseDir);
        }
        loadUserSetting(settingFile);
        // The callback flag tells whether the reload succeeded; only then is UserSetting rebuilt,
        // while the log line runs either way.
        settingFile.autoLoad(true, b -> {
            if (b) {
                loadUserSetting(settingFile);
            }
            log.info("reload user setting {},new:{}", b, settingFile);
        });
    }

    private void loadUserSetting(Setting settingFile) {
        String username = settingFile.getStr("username");
        String password = settingFile.getStr("password");
        // TODO 密码加密。对称算法， token安全问题
        if (StrUtil.isBlank(username) || StrUtil.isBlank(password)) {
            // Blank credentials are only logged; a UserSetting is still built from them and
            // startup carries on.
            log.error("not set username or password");
        }
        userSetting = new UserSetting(username, password);
    }

    private void autoLoadEnvSetting() {
        // touch creates a missing file, which is then filled with the defaults below.
        Setting envSetting = SettingUtil.get(FileUtil.touch(baseDir + FileUtil.FILE_SEPARATOR + "env.setting").getPath());
        // Each key the file lacks keeps the value EnvProp already holds, its default.
        EnvProp.reloadBySetting(envSetting);
        // 文件不存在默认写入，用户可动态调整
        if (envSetting.isEmpty()) {
            envSetting.set("maxReferenceDepth", String.valueOf(EnvProp.maxReferenceDepth))
                    .set("exceptionWhenReferenceNotFound", String.valueOf(EnvProp.exceptionWhenReferenceNotFound))
                    .set("baseCdn", EnvProp.baseCdn)
                    .store();
        }
        envSetting.autoLoad(true, b -> {
            if (b) {
                EnvProp.reloadBySetting(envSetting);
            }
            log.info("reload env {},new:{}", b, envSetting);
        });
    }

    public Setting getDbSetting() {
        Setting setting = SettingUtil.get(baseDir + FileUtil.FILE_SEPARATOR + "db.setting");
        // Defaults are added only when the file has content; an empty setting is returned
        // unchanged so that callers can reject it.
        if (!setting.isEmpty()) {
            // 用户未配置maxWait时，默认10s
            setting.getGroupedMap().forEach((k, v) -> v.putIfAbsent("maxWait", "10000"));
        }
        return setting;
    }

    public UserSetting getUserSetting() {
        return userSetting;
    }
}
