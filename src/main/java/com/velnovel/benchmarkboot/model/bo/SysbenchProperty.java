package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sysbench run parameters. The command runs in SYSBENCH_HOME with the sysb.conf that
 * SysbenchAccessor writes there, and goes through "bash -c", so the workload must be a plain test
 * name such as oltp_read_write.
 */
@Getter
@Setter
@ToString
public class SysbenchProperty extends BaseRunProperty {
    private static final int DEFAULT_RUN_TIME_SECOND = 60;

    private static final String DEFAULT_WORKLOAD = "oltp_read_write";

    private String workload;

    private int tables;

    private int tableSize;

    private int threads;

    /**
     * Seconds.
     */
    private int time;

    /**
     * The recorded command of a rerun; null for a new run.
     */
    private String command;

    protected SysbenchProperty() {
    }

    protected SysbenchProperty(JSONObject propertyMap) {
        workload = (String) propertyMap.getOrDefault("workload", DEFAULT_WORKLOAD);
        if (workload == null || !workload.matches("\\w+")) {
            throw new IllegalArgumentException("Illegal sysbench workload: " + workload);
        }
        tables = propertyMap.getIntValue("tables");
        tableSize = propertyMap.getIntValue("tableSize");
        threads = propertyMap.getIntValue("threads");
    }

    public static SysbenchProperty from(JSONObject propertyMap) {
        SysbenchProperty property = new SysbenchProperty(propertyMap);
        property.time = (Integer) propertyMap.getOrDefault("time", DEFAULT_RUN_TIME_SECOND);
        return property;
    }

    /**
     * Replays a recorded run: the same command for the same time.
     */
    public static SysbenchProperty from(SysbenchRunInfo runInfo) {
        SysbenchProperty property = new SysbenchProperty();
        property.workload = runInfo.getWorkload();
        property.tables = runInfo.getTables();
        property.tableSize = runInfo.getTableSize();
        property.threads = runInfo.getThreads();
        property.time = runInfo.getTime();
        property.command = runInfo.getCommand();
        return property;
    }

    public String getBuiltCommand() {
        if (command != null) {
            return command;
        }
        return String.format("sysbench --config-file=sysb.conf %s --tables=%d --table-size=%d --threads=%d --time=%d run",
            workload, tables, tableSize, threads, time);
    }
}
