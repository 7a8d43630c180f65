/*
 * Describes each TPC-H table by name and base row count, and marks which counts grow with the
 * scale factor and which are approximate. getSize turns a scale factor into an expected row count.
 * TABLE_INFOS lists all eight tables, with the fixed-size nation and region first.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import java.util.ArrayList;
import java.util.List;

public class TpchTableInfo {
    private final String name;
    private final int size;
    private final boolean scaleByFactor;
    /**
     * Only lineitem sets this flag, since its 6,000,000 base is an average of four line items for
     * each order.
     */
    private final boolean approximateSize;

    public TpchTableInfo(String name, int size, boolean scaleByFactor, boolean approximateSize) {
        this.name = name;
        this.size = size;
        this.scaleByFactor = scaleByFactor;
        this.approximateSize = approximateSize;
    }

    public static final TpchTableInfo REGION = new TpchTableInfo("region", 5, false, false);
    public static final TpchTableInfo NATION = new TpchTableInfo("nation", 25, false, false);
    public static final TpchTableInfo SUPPLIER = new TpchTableInfo("supplier", 10000, true, false);
    public static final TpchTableInfo CUSTOMER = new TpchTableInfo("customer", 150000, true, false);
    public static final TpchTableInfo PART = new TpchTableInfo("part", 200000, true, false);
    public static final TpchTableInfo PARTSUPP = new TpchTableInfo("partsupp", 800000, true, false);
    // 按scale因子线性增长，平均每个客户有10个订单
    public static final TpchTableInfo ORDERS = new TpchTableInfo("orders", 1500000, true, false);
    // 平均每个订单有4个行项目，行数为近似值
    public static final TpchTableInfo LINEITEM = new TpchTableInfo("lineitem", 6000000, true, true);

    /**
     * The order here differs from DDL_LIST: fixed-size tables come first and lineitem comes last.
     */
    public static final List<TpchTableInfo> TABLE_INFOS = new ArrayList<TpchTableInfo>() {{
        add(NATION);
        add(REGION);
        add(SUPPLIER);
        add(CUSTOMER);
        add(PART);
        add(PARTSUPP);
        add(ORDERS);
        add(LINEITEM);
    }};

    /**
     * Fixed-size tables ignore scaleFactor, even zero or negative values. Scaled tables return
     * size times factor in long arithmetic. For example, factor 10 gives customer 1,500,000, and
     * factor 1000 gives lineitem 6,000,000,000.
     */
    public long getSize(int scaleFactor) {
        if (!scaleByFactor) {
            return size;
        }
        // This check runs after the fixed-size branch, so only scaled tables validate the factor.
        if (scaleFactor <= 0) {
            throw new IllegalArgumentException("Illegal scaleFactor: " + scaleFactor);
        }
        // The cast comes before the multiplication because an int product would overflow. For
        // lineitem that happens from factor 358 on, since 6,000,000 × 358 = 2,148,000,000, which
        // is above 2,147,483,647.
        return (long) size * scaleFactor;
    }

    public String getName() {
        return name;
    }

    public boolean isApproximateSize() {
        return approximateSize;
    }
}
