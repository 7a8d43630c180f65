/*
 * Reuses the parsing and workload check of SysbenchProperty but builds a prepare command with no
 * --time option. It ignores the command field, so it never returns a recorded command, and time
 * stays 0 because from does not set it.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;

/**
 * Sysbench data loading parameters: tables, tableSize and threads.
 */
public class SysbenchPrepareProperty extends SysbenchProperty {

    protected SysbenchPrepareProperty(JSONObject propertyMap) {
        super(propertyMap);
    }

    public static SysbenchPrepareProperty from(JSONObject propertyMap) {
        return new SysbenchPrepareProperty(propertyMap);
    }

    @Override
    public String getBuiltCommand() {
        return String.format("sysbench --config-file=sysb.conf %s --tables=%d --table-size=%d --threads=%d prepare",
            getWorkload(), getTables(), getTableSize(), getThreads());
    }
}
