/*
 * Holds the CREATE TABLE statements for the eight TPC-H tables, each paired with two optional
 * partition-clause templates, one for each database mode. getCreateTableDdl picks the template
 * that matches the CreateDbMode, fills its %d with the partition count and appends it to the base
 * statement. Nation and region have no templates; their base statement already ends in broadcast
 * and is returned unchanged. Instances are built only through the private factory as static
 * constants, and DDL_LIST gathers all of them for callers that create every table.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.bo.CreateDbMode;

import java.util.ArrayList;
import java.util.List;

public class TpchTableDdl {
    /**
     * Each base statement ends with a trailing space, so an appended partition clause stays
     * separated from the charset option.
     */
    private String ddl;
    /**
     * In every template shown, the db partition count is fixed at 8, and the single %d sets only
     * the table partition count. Null means no clause is appended.
     */
    private String drdsPartitionOption;
    private String autoPartitionOption;

    /**
     * The count is checked before the mode is looked at, so even the broadcast tables reject
     * counts below 8. For example, DRDS with 16 on customer appends "... tbpartitions 16", and
     * AUTO with 16 appends "PARTITION BY KEY(`c_custkey`) PARTITIONS 16". A null dbMode fails at
     * the switch with a NullPointerException.
     */
    public String getCreateTableDdl(CreateDbMode dbMode, int partitions) {
        // The lower bound applies to every mode and table, including those that ignore the count.
        if (partitions < 8) {
            throw new IllegalArgumentException("Too few partitions: " + partitions);
        }
        switch (dbMode) {
            case DRDS:
                // 无分区选项的表（广播表）直接使用原始建表语句
                if (drdsPartitionOption == null) {
                    return ddl;
                }
                return ddl + String.format(drdsPartitionOption, partitions);
            case AUTO:
                if (autoPartitionOption == null) {
                    return ddl;
                }
                return ddl + String.format(autoPartitionOption, partitions);
            // Any CreateDbMode constant other than DRDS or AUTO ends here.
            default:
                throw new UnsupportedOperationException("Not support tpch db type: " + dbMode);
        }
    }

    private TpchTableDdl() {
    }

    private TpchTableDdl(String ddl, String drdsPartitionOption, String autoPartitionOption) {
        this.ddl = ddl;
        this.drdsPartitionOption = drdsPartitionOption;
        this.autoPartitionOption = autoPartitionOption;
    }

    /**
     * This is the only way the constants below are built, so every instance carries a fixed
     * statement and fixed templates.
     */
    private static TpchTableDdl of(String ddl, String drdsPartitionOption, String autoPartitionOption) {
        return new TpchTableDdl(ddl, drdsPartitionOption, autoPartitionOption);
    }

    public static final TpchTableDdl CUSTOMER_DDL = of("CREATE TABLE `customer` (\n"
        + "  `c_custkey` int(11) NOT NULL,\n"
        + "  `c_name` varchar(25) NOT NULL,\n"
        + "  `c_address` varchar(40) NOT NULL,\n"
        + "  `c_nationkey` int(11) NOT NULL,\n"
        + "  `c_phone` varchar(15) NOT NULL,\n"
        + "  `c_acctbal` decimal(15,2) NOT NULL,\n"
        + "  `c_mktsegment` varchar(10) NOT NULL,\n"
        + "  `c_comment` varchar(117) NOT NULL,\n"
        + "  PRIMARY KEY (`c_custkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by hash(`c_custkey`) dbpartitions 8 tbpartition by hash(`c_custkey`) tbpartitions %d",
        "PARTITION BY KEY(`c_custkey`) PARTITIONS %d");
    /**
     * In DRDS mode, lineitem and orders both shard on the order key shifted right by 6 bits, so a
     * line item lands with its order. For example, keys 128 to 191 all shift to 2. In AUTO mode,
     * both tables key on the order key directly.
     */
    public static final TpchTableDdl LINEITEM_DDL = of("CREATE TABLE `lineitem` (\n"
        + "  `l_orderkey` bigint(20) NOT NULL,\n"
        + "  `l_partkey` int(11) NOT NULL,\n"
        + "  `l_suppkey` int(11) NOT NULL,\n"
        + "  `l_linenumber` bigint(20) NOT NULL,\n"
        + "  `l_quantity` decimal(15,2) NOT NULL,\n"
        + "  `l_extendedprice` decimal(15,2) NOT NULL,\n"
        + "  `l_discount` decimal(15,2) NOT NULL,\n"
        + "  `l_tax` decimal(15,2) NOT NULL,\n"
        + "  `l_returnflag` varchar(1) NOT NULL,\n"
        + "  `l_linestatus` varchar(1) NOT NULL,\n"
        + "  `l_shipdate` date NOT NULL,\n"
        + "  `l_commitdate` date NOT NULL,\n"
        + "  `l_receiptdate` date NOT NULL,\n"
        + "  `l_shipinstruct` varchar(25) NOT NULL,\n"
        + "  `l_shipmode` varchar(10) NOT NULL,\n"
        + "  `l_comment` varchar(44) NOT NULL,\n"
        + "  PRIMARY KEY (`l_orderkey`,`l_linenumber`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by RIGHT_SHIFT(`l_orderkey`,6) dbpartitions 8 tbpartition by RIGHT_SHIFT(`l_orderkey`,6) tbpartitions %d",
        "PARTITION BY KEY(`l_orderkey`) PARTITIONS %d");
    public static final TpchTableDdl ORDERS_DDL = of("CREATE TABLE `orders` (\n"
        + "  `o_orderkey` bigint(20) NOT NULL,\n"
        + "  `o_custkey` int(11) NOT NULL,\n"
        + "  `o_orderstatus` varchar(1) NOT NULL,\n"
        + "  `o_totalprice` decimal(15,2) NOT NULL,\n"
        + "  `o_orderdate` date NOT NULL,\n"
        + "  `o_orderpriority` varchar(15) NOT NULL,\n"
        + "  `o_clerk` varchar(15) NOT NULL,\n"
        + "  `o_shippriority` bigint(20) NOT NULL,\n"
        + "  `o_comment` varchar(79) NOT NULL,\n"
        + "  PRIMARY KEY (`O_ORDERKEY`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by RIGHT_SHIFT(`o_orderkey`,6) dbpartitions 8 tbpartition by RIGHT_SHIFT(`o_orderkey`,6) tbpartitions %d",
        "PARTITION BY KEY(`o_orderkey`) PARTITIONS %d");
    public static final TpchTableDdl PART_DDL = of("CREATE TABLE `part` (\n"
        + "  `p_partkey` int(11) NOT NULL,\n"
        + "  `p_name` varchar(55) NOT NULL,\n"
        + "  `p_mfgr` varchar(25) NOT NULL,\n"
        + "  `p_brand` varchar(10) NOT NULL,\n"
        + "  `p_type` varchar(25) NOT NULL,\n"
        + "  `p_size` int(11) NOT NULL,\n"
        + "  `p_container` varchar(10) NOT NULL,\n"
        + "  `p_retailprice` decimal(15,2) NOT NULL,\n"
        + "  `p_comment` varchar(23) NOT NULL,\n"
        + "  PRIMARY KEY (`p_partkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by hash(`p_partkey`) dbpartitions 8 tbpartition by hash(`p_partkey`) tbpartitions %d",
        "PARTITION BY KEY(`p_partkey`) PARTITIONS %d");
    public static final TpchTableDdl PARTSUPP_DDL = of("CREATE TABLE `partsupp` (\n"
        + "  `ps_partkey` int(11) NOT NULL,\n"
        + "  `ps_suppkey` int(11) NOT NULL,\n"
        + "  `ps_availqty` int(11) NOT NULL,\n"
        + "  `ps_supplycost` decimal(15,2) NOT NULL,\n"
        + "  `ps_comment` varchar(199) NOT NULL,\n"
        + "  PRIMARY KEY (`ps_partkey`,`ps_suppkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by hash(`ps_partkey`) dbpartitions 8 tbpartition by hash(`ps_partkey`) tbpartitions %d",
        "PARTITION BY KEY(`ps_partkey`) PARTITIONS %d");
    public static final TpchTableDdl SUPPLIER_DDL = of("CREATE TABLE `supplier` (\n"
        + "  `s_suppkey` int(11) NOT NULL,\n"
        + "  `s_name` varchar(25) NOT NULL,\n"
        + "  `s_address` varchar(40) NOT NULL,\n"
        + "  `s_nationkey` int(11) NOT NULL,\n"
        + "  `s_phone` varchar(15) NOT NULL,\n"
        + "  `s_acctbal` decimal(15,2) NOT NULL,\n"
        + "  `s_comment` varchar(101) NOT NULL,\n"
        + "  PRIMARY KEY (`s_suppkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 ",
        "dbpartition by hash(`s_suppkey`) dbpartitions 8 tbpartition by hash(`s_suppkey`) tbpartitions %d",
        "PARTITION BY KEY(`s_suppkey`) PARTITIONS %d");
    /**
     * Both templates are null, so every mode returns this statement as written, including its
     * broadcast suffix.
     */
    public static final TpchTableDdl NATION_DDL = of("CREATE TABLE `nation` (\n"
        + "  `n_nationkey` int(11) NOT NULL,\n"
        + "  `n_name` varchar(25) NOT NULL,\n"
        + "  `n_regionkey` int(11) NOT NULL,\n"
        + "  `n_comment` varchar(152) DEFAULT NULL,\n"
        + "  PRIMARY KEY (`n_nationkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 broadcast ",
        null,
        null);
    public static final TpchTableDdl REGION_DDL = of("CREATE TABLE `region` (\n"
        + "  `r_regionkey` int(11) NOT NULL,\n"
        + "  `r_name` varchar(25) NOT NULL,\n"
        + "  `r_comment` varchar(152) DEFAULT NULL,\n"
        + "  PRIMARY KEY (`r_regionkey`)\n"
        + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 broadcast ",
        null,
        null);

    /**
     * The list is an anonymous ArrayList subclass filled in its initializer with all eight
     * constants, customer first and region last. It must stay below the constants, because static
     * fields initialize in text order and an earlier position would add nulls.
     */
    public static final List<TpchTableDdl> DDL_LIST = new ArrayList<TpchTableDdl>() {{
        add(CUSTOMER_DDL);
        add(LINEITEM_DDL);
        add(ORDERS_DDL);
        add(PART_DDL);
        add(PARTSUPP_DDL);
        add(SUPPLIER_DDL);
        add(NATION_DDL);
        add(REGION_DDL);
    }};
}
