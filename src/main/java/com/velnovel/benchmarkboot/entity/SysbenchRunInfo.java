/*
 * Holds one sysbench job row and builds it in one of three ways: from a data-load request, from a
 * run request plus its raw JSON for desc, dbParams and person, or from an earlier row for a rerun.
 * Each new row starts as READY. tps, qps, latency, logFilePath and, for new jobs, command are left
 * for the Lombok setters to fill. setTimeSec, from ILoggedBenchmarkRunInfo, stores a count of
 * seconds in time.
 */
package com.velnovel.benchmarkboot.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.bo.SysbenchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.SysbenchProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.CreationTimestamp;

/**
 * JPA entity for one sysbench run or load job. The time column holds seconds; a load job has no
 * command.
 */
@Entity
@Getter
@Setter
@ToString
public class SysbenchRunInfo implements ILoggedBenchmarkRunInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    private String workload;

    private int tables;

    private int tableSize;

    private int threads;

    private int time;

    private String desc;

    private String dbParams;

    private String person;

    /**
     * Hibernate fills this on insert, and updatable=false keeps later merges of the row from
     * changing it.
     */
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createdAt;

    /**
     * Stored by ordinal, so reordering the RunningStatus constants would change what existing rows
     * mean.
     */
    @Enumerated(EnumType.ORDINAL)
    private RunningStatus status = RunningStatus.READY;

    private String tps;

    private String qps;

    private String latency;

    @Column(length = 1024)
    private String command;

    private String logFilePath;

    /**
     * JPA needs a no-argument constructor; code outside the package and its subclasses builds
     * instances through the from factories.
     */
    protected SysbenchRunInfo() {}

    /**
     * A load row keeps time at 0 and leaves command, dbParams and person null. desc is the fixed
     * SYSBENCH_PREPARE_DESC rather than user text.
     */
    public static SysbenchRunInfo from(SysbenchPrepareProperty prepareProperty) {
        SysbenchRunInfo runInfo = new SysbenchRunInfo();
        runInfo.workload = prepareProperty.getWorkload();
        runInfo.tables = prepareProperty.getTables();
        runInfo.tableSize = prepareProperty.getTableSize();
        runInfo.threads = prepareProperty.getThreads();
        runInfo.desc = SYSBENCH_PREPARE_DESC;
        return runInfo;
    }

    /**
     * The free-text fields come straight from the request JSON, because SysbenchProperty does not
     * carry them; getString gives null for any key that is absent.
     */
    public static SysbenchRunInfo from(SysbenchProperty property, JSONObject propertyMap) {
        SysbenchRunInfo runInfo = new SysbenchRunInfo();
        runInfo.workload = property.getWorkload();
        runInfo.tables = property.getTables();
        runInfo.tableSize = property.getTableSize();
        runInfo.threads = property.getThreads();
        runInfo.time = property.getTime();
        runInfo.desc = propertyMap.getString("desc");
        runInfo.dbParams = propertyMap.getString("dbParams");
        runInfo.person = propertyMap.getString("person");
        return runInfo;
    }

    /**
     * Copies the input settings and the command for a rerun.
     */
    public static SysbenchRunInfo from(SysbenchRunInfo lastRunInfo) {
        // id, createdAt, the results and logFilePath are not copied. Saving therefore inserts a
        // new row with its own id and timestamp and status READY, while keeping the recorded
        // command.
        SysbenchRunInfo runInfo = new SysbenchRunInfo();
        runInfo.workload = lastRunInfo.workload;
        runInfo.tables = lastRunInfo.tables;
        runInfo.tableSize = lastRunInfo.tableSize;
        runInfo.threads = lastRunInfo.threads;
        runInfo.time = lastRunInfo.time;
        runInfo.desc = lastRunInfo.desc;
        runInfo.dbParams = lastRunInfo.dbParams;
        runInfo.person = lastRunInfo.person;
        runInfo.command = lastRunInfo.command;
        return runInfo;
    }

    @Override
    public void setTimeSec(int s) {
        time = s;
    }
}
