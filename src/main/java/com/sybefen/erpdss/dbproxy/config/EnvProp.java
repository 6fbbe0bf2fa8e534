/*
 * Holds process-wide tunables as mutable statics with built-in defaults; reloadBySetting
 * overwrites each one from a Setting and keeps the current value for any key the setting lacks.
 */
package com.sybefen.erpdss.dbproxy.config;

import cn.hutool.setting.Setting;

public final class EnvProp {

    /**
     * 引用的最大深度
     */
    public static int maxReferenceDepth = 3;
    /**
     * 引用列找不到默认是服务异常，可以选择设置为false
     */
    public static boolean exceptionWhenReferenceNotFound = true;
    /**
     * 公共js cdn基础路径
     */
    public static String baseCdn = "https://unpkg.com";

    public static void reloadBySetting(Setting setting) {
        maxReferenceDepth = setting.getInt("maxReferenceDepth", maxReferenceDepth);
        exceptionWhenReferenceNotFound = setting.getBool("exceptionWhenReferenceNotFound", exceptionWhenReferenceNotFound);
        baseCdn = setting.getStr("baseCdn", baseCdn);
    }

    /**
     * Throws even when called by reflection, since every member is static.
     */
    private EnvProp() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
