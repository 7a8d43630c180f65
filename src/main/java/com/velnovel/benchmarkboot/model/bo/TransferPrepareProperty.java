/*
 * Extends the transfer settings with the table-creation clause and the partition count used when
 * preparing transfer data. from() reads the transfer mode from the BenchmarkContext singleton and
 * picks the clause for that mode, and only AUTO mode depends on the partition value.
 * prepareValidate requires a positive balance and table size.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
@ToString
@Getter
public class TransferPrepareProperty extends TransferProperty {
    private String createTableOptions;

    /**
     * Fixed at 4 tables per database partition, hashed on id; the partitions value is not used in
     * this mode.
     */
    private static final String DRDS_MODE_CREATE_TABLE_OPT = "DBPARTITION BY HASH(id) TBPARTITION BY HASH(id) TBPARTITIONS 4";
    private static final String AUTO_MODE_CREATE_TABLE_OPT_PRE = "PARTITION BY KEY(`id`)";
    private static final String MYSQL_MODE_CREATE_TABLE_OPT = "";

    private int partitions;

    protected TransferPrepareProperty(JSONObject propertyMap) {
        super(propertyMap);
    }

    public static TransferPrepareProperty from(JSONObject propertyMap) {
        // The mode comes from the current benchmark database info, so that info must be set in
        // BenchmarkContext before from() is called.
        val transferMode = BenchmarkContext.getInstance().getBenchmarkDbInfo().getTransferMode();
        val property = new TransferPrepareProperty(propertyMap);
        // Read before the switch because AUTO mode builds its clause from it; a missing key keeps
        // the PrepareDataUtil unset marker.
        property.partitions = (Integer) propertyMap.getOrDefault("partitions", PrepareDataUtil.UNSET_PARTITIONS);
        switch (transferMode) {
            case DRDS:
                property.createTableOptions = DRDS_MODE_CREATE_TABLE_OPT;
                break;
            case AUTO:
                property.createTableOptions = calcAutoCreateTableOpt(property.partitions);
                break;
            case MYSQL:
                property.createTableOptions = MYSQL_MODE_CREATE_TABLE_OPT;
                break;
            // Any other mode leaves createTableOptions null.
            default:
                break;
        }
        return property;
    }

    private static String calcAutoCreateTableOpt(int partitions) {
        partitions = PrepareDataUtil.calcPartitions(partitions);
        // If calcPartitions returned 16, the clause would be "PARTITION BY KEY(`id`) PARTITIONS
        // 16".
        return String.format("%s PARTITIONS %d", AUTO_MODE_CREATE_TABLE_OPT_PRE, partitions);
    }

    @Override
    public void prepareValidate() {
        // A value of zero or below for either field is rejected; the message refers to the table
        // size as accounts.
        if (getBalance() <= 0 || getTableSize() <= 0) {
            throw new IllegalArgumentException("Illegal balance or accounts");
        }
    }
}
