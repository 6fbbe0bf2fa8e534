package com.sybefen.erpdss.dbproxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Test only: answers jdbc:sqlserver: URLs with an H2 database, so Druid labels the pool sqlserver
 * and a test group can stand for a SQL Server 2008 database.
 */
public class SqlServerOnH2Driver extends org.h2.Driver {

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? super.connect(url.replace("jdbc:sqlserver:", "jdbc:h2:"), info) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("jdbc:sqlserver:");
    }
}
