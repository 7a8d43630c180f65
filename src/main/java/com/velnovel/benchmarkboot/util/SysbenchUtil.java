/*
 * Holds only the table name prefix constant.
 */
package com.velnovel.benchmarkboot.util;

public class SysbenchUtil {
    public static final String TABLE_NAME_PREFIX = "sbtest";
}
