/*
 * Holds one TPC-H job row, built either for a data load or for a query run. A load row carries
 * only dbName and the fixed TPCH_PREPARE_DESC. A run row carries allQueries, the query hints
 * serialized to a JSON string, and the request's desc, dbParams and person. Rows start as READY.
 * result, total and logFilePath are filled in later through setters, and total gets its value from
 * setTimeSec as a decimal string.
 */
package com.velnovel.benchmarkboot.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.bo.TpchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpchProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.CreationTimestamp;

/**
 * JPA entity for one TPC-H run or load job. queryHints and result hold JSON arrays; total holds
 * the summed query seconds of a run, or the load seconds of a load job.
 */
@Entity
@Getter
@Setter
@ToString
public class TpchRunInfo implements ILoggedBenchmarkRunInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    private String dbName;

    private boolean allQueries;

    @Lob
    private String queryHints;

    @Lob
    private String result;

    private String total;

    private String desc;

    private String dbParams;

    private String person;

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createdAt;

    @Enumerated(EnumType.ORDINAL)
    private RunningStatus status = RunningStatus.READY;

    private String logFilePath;

    protected TpchRunInfo() {}

    /**
     * A load row records only the database name and the fixed load description. allQueries stays
     * false and the other text fields stay null.
     */
    public static TpchRunInfo from(String dbName, TpchPrepareProperty prepareProperty) {
        TpchRunInfo runInfo = new TpchRunInfo();
        runInfo.dbName = dbName;
        runInfo.desc = TPCH_PREPARE_DESC;
        return runInfo;
    }

    /**
     * dbName is not set here, so a run row keeps it null until a setter fills it.
     */
    public static TpchRunInfo from(TpchProperty property, JSONObject propertyMap) {
        TpchRunInfo runInfo = new TpchRunInfo();
        runInfo.allQueries = property.isAllQueries();
        runInfo.queryHints = property.getQueryHintMap().toJsonStr();
        runInfo.desc = propertyMap.getString("desc");
        runInfo.dbParams = propertyMap.getString("dbParams");
        runInfo.person = propertyMap.getString("person");
        return runInfo;
    }

    @Override
    public void setTimeSec(int s) {
        // Stored as text, for example 95 seconds becomes "95".
        total = Integer.toString(s);
    }
}
