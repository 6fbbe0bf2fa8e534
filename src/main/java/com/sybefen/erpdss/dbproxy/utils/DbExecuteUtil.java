/*
 * Declares an empty utility class with no members.
 */
package com.sybefen.erpdss.dbproxy.utils;

public class DbExecuteUtil {
}
