/*
 * Hands out a shared SqlWrapper for a database type, by default the type of the current data
 * source. The map is built once under double-checked locking and seeded with the Oracle, SQL
 * Server and Access wrappers.
 */
package com.sybefen.erpdss.dbproxy.utils.sql;

import com.sybefen.erpdss.dbproxy.config.DynamicDataSource;
import com.sybefen.erpdss.dbproxy.utils.sql.impl.AccessWrapper;
import com.sybefen.erpdss.dbproxy.utils.sql.impl.DefaultWrapper;
import com.sybefen.erpdss.dbproxy.utils.sql.impl.OracleWrapper;
import com.sybefen.erpdss.dbproxy.utils.sql.impl.SqlServerWrapper;

import java.util.concurrent.ConcurrentHashMap;

public class SqlWrapperPool {
    private static volatile ConcurrentHashMap<String, SqlWrapper> map;


    private static void put(ConcurrentHashMap<String, SqlWrapper> map, SqlWrapper wrapper) {
        map.put(wrapper.getDbType(), wrapper);
    }

    public static SqlWrapper get() {
        return get(DynamicDataSource.getCurrentDbType());
    }

    public static SqlWrapper get(String currentDbType) {
        if (map == null) {
            synchronized (SqlWrapperPool.class) {
                if (map == null) {
                    // Seeded before it is published, so no thread sees the map without them.
                    ConcurrentHashMap<String, SqlWrapper> seeded = new ConcurrentHashMap<>();
                    put(seeded, new OracleWrapper());
                    put(seeded, new SqlServerWrapper());
                    put(seeded, new AccessWrapper());
                    map = seeded;
                }
            }
        }
        // An unknown type gets a new DefaultWrapper cached under the requested key, so each such
        // type keeps its own instance even though every one reports "other". A null type makes
        // ConcurrentHashMap throw.
        return map.computeIfAbsent(currentDbType, k -> new DefaultWrapper());
    }


}
