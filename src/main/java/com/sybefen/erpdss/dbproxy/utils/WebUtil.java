/*
 * Holds the web port and context path as mutable public statics, defaulting to 8080 and "/", so
 * any code can read or change them.
 */
package com.sybefen.erpdss.dbproxy.utils;

public final class WebUtil {

    private WebUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /** web port */
    public static int port = 8080;
    /** web context path */
    public static String contextPath = "/";

}
