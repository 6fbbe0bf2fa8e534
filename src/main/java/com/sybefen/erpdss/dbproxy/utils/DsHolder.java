/*
 * Keeps the data source key for the current thread in a TransmittableThreadLocal, so TTL-wrapped
 * executors such as ThreadUtil's pool pass it on to their tasks. get fails when no key was set,
 * and clear removes it so a pooled thread does not keep it.
 */
package com.sybefen.erpdss.dbproxy.utils;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.sybefen.erpdss.dbproxy.exception.CommonException;

public class DsHolder {

    private static final TransmittableThreadLocal<String> dataSourceKeyThreadLocal = new TransmittableThreadLocal<>();

    public static void setThreadKey(String dataSourceKey) {
        dataSourceKeyThreadLocal.set(dataSourceKey);
    }

    public static void clear() {
        dataSourceKeyThreadLocal.remove();
    }

    public static String get() {
        String dataSourceKey = dataSourceKeyThreadLocal.get();
        if (dataSourceKey == null) {
            // An unset key is an error, not a default; the message names the expected request
            // header.
            throw CommonException.error("数据源名称必须传输，header名：db-dskey");
        }
        return dataSourceKey;
    }

}
