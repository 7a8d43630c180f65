package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;

/**
 * TPC-C data loading parameters: warehouses, load threads, partitions and an optional warehouse
 * range.
 */
public class TpccPrepareProperty extends TpccProperty {
    private Integer partitions;

    private Integer startWarehouse;

    private Integer endWarehouse;

    protected TpccPrepareProperty(JSONObject propertyMap) {
        super(propertyMap);
        partitions = propertyMap.getInteger("partitions");
        startWarehouse = propertyMap.getInteger("startWarehouse");
        endWarehouse = propertyMap.getInteger("endWarehouse");
    }

    public static TpccPrepareProperty from(JSONObject propertyMap) {
        return new TpccPrepareProperty(propertyMap);
    }

    /**
     * The requested count, else one derived from the DN count.
     */
    public int getPartitions() {
        return PrepareDataUtil.calcPartitions(partitions != null ? partitions : PrepareDataUtil.UNSET_PARTITIONS);
    }

    public Integer getStartWarehouse() {
        return startWarehouse;
    }

    public Integer getEndWarehouse() {
        return endWarehouse;
    }
}
