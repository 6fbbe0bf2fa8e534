/*
 * Makes numeric and string IDs from a single static hutool Snowflake built with worker ID 1 and
 * datacenter ID 1.
 */
package com.sybefen.erpdss.dbproxy.utils;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

/**
 * 基于hutool,做一层封装
 */

public class SnowFlakeUtil {

    // 数据机器ID标识
    private static long workerId;
    // 数据中心ID标识
    private static long datacenterId;
    private static Snowflake snowflake;

    static {
        workerId = 1;
        datacenterId = 1;
        snowflake = IdUtil.createSnowflake(workerId, datacenterId);
    }

    /**
     * Synchronized, so calls from all threads are serialized on the class lock.
     */
    public static synchronized long snowflakeId() {
        return snowflake.nextId();
    }

    public static String strId() {
        return String.valueOf(snowflakeId());
    }

}
