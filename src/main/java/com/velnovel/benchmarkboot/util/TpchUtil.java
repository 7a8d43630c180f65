/*
 * Holds the fixed list of TPC-H table names; Arrays.asList makes it fixed-size, though its
 * elements can still be replaced.
 */
package com.velnovel.benchmarkboot.util;

import java.util.Arrays;
import java.util.List;

public class TpchUtil {
    /**
     * The eight TPC-H tables.
     */
    public static final List<String> TABLE_NAMES = Arrays.asList("customer", "lineitem", "nation", "orders", "part",
            "partsupp", "region", "supplier");
}
