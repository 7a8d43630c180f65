/*
 * Stores one TPC-C run or data-import task: warehouses, threads, duration in seconds, free-text
 * description, database parameters, person, status, result and log file path, with the remaining
 * run options packed into a JSON string. Three factories create unsaved records: one from run
 * properties plus a loose property map, one for an import task, and one that copies the settings
 * of an earlier run. time is kept in seconds; convertToMinutes rewrites it in place as minutes,
 * while getTimeMinutes only reads it that way.
 */
package com.velnovel.benchmarkboot.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.bo.TpccPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpccProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Uses the default table mapping with no extra indexes.
 */
@Entity
public class TpccRunInfo implements ILoggedBenchmarkRunInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    /**
     * Marked not updatable, so changing warehouses after insert alters the object but is left out
     * of UPDATE statements; the same applies to threads.
     */
    @Column(updatable = false)
    private int warehouses;

    @Column(updatable = false)
    private int threads;

    /** Warning: 直接在 tpcc-mysql 上 -time 一般使用 分钟，但存入数据库中需要使用 秒！ */
    private int time;

    /**
     * Holds the description from the property map, or the fixed import-task text for import
     * records.
     */
    private String desc;

    private String dbParams;

    private String person;

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createdAt;

    /**
     * A new record starts as READY whether or not a factory touches it; the value is stored by
     * constant position, so reordering RunningStatus changes the meaning of existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    private RunningStatus status = RunningStatus.READY;

    /**
     * No factory sets this; it stays null until setTpmC fills it in.
     */
    private String tpmC;

    /**
     * No factory sets this either; it arrives through setLogFilePath and is exposed through the
     * logged-run interface.
     */
    private String logFilePath;

    // extra>                newOrderRemotePercent(表征 new order 是否为分布式事务)
    // extra>                paymentRemotePercent(表征 paymemt 是否为分布式事务)
    // extra>                saveTrxRt
    // extra>                useStoredProcedure
    private String extra;

    /**
     * 利用其他参数，创建运行时的日志记录
     */
    public static TpccRunInfo from(TpccProperty tpccProperty, JSONObject propertyMap) {
        // Builds an unsaved run record; id, tpmC and logFilePath stay null, and status is READY.
        TpccRunInfo runInfo = new TpccRunInfo();

        runInfo.warehouses = tpccProperty.getWarehouses();
        runInfo.threads = tpccProperty.getThreads();
        // Stored in seconds: a 10-minute run is stored as 600.
        runInfo.time = tpccProperty.getTimeMins() * 60; //! 注意, 再次做了转换
        // fastjson's getString returns null when a key is absent, so a map without dbParams, desc
        // or person leaves those fields null.
        runInfo.dbParams = propertyMap.getString("dbParams");
        runInfo.desc = propertyMap.getString("desc");
        runInfo.person = propertyMap.getString("person");

        // The four options go under the key constants from TpccProperty, and readers of extra must
        // use the same keys.
        Map<String, Object> extraMap = new HashMap<>();

        extraMap.put(TpccProperty.NEW_ORDER_REMOTE_KEY, tpccProperty.getNewOrderRemotePercent());
        extraMap.put(TpccProperty.PAYMENT_REMOTE_KEY, tpccProperty.getPaymentRemotePercent());
        extraMap.put(TpccProperty.SAVE_TRX_RT_KEY, tpccProperty.isSaveTrxRt());
        extraMap.put(TpccProperty.USE_STORED_PROCEDURE_KEY, tpccProperty.isUseStoredProcedure());

        // Serialized as one JSON object string holding two percentages and two booleans.
        runInfo.extra = JSON.toJSONString(extraMap);

        return runInfo;
    }

    /**
     * Import tasks have no run duration, so time is 0; dbParams, person and extra stay null, and
     * desc is the shared import description.
     */
    public static TpccRunInfo from(TpccPrepareProperty prepareProperty) {
        TpccRunInfo prepareInfo = new TpccRunInfo();

        prepareInfo.warehouses = prepareProperty.getWarehouses();
        prepareInfo.threads = prepareProperty.getThreads();
        prepareInfo.time = 0;
        prepareInfo.desc = TPCC_PREPARE_DESC;

        return prepareInfo;
    }

    /**
     * Copies only the run settings, so the copy is inserted as a new READY row with no result, log
     * path or extra; id and createdAt come from persistence.
     */
    public static TpccRunInfo from(TpccRunInfo lastRunInfo) {
        TpccRunInfo runInfo = new TpccRunInfo();

        runInfo.setWarehouses(lastRunInfo.getWarehouses());
        runInfo.setThreads(lastRunInfo.getThreads());
        runInfo.setTime(lastRunInfo.getTime());
        runInfo.setDesc(lastRunInfo.getDesc());
        runInfo.setDbParams(lastRunInfo.getDbParams());
        runInfo.setPerson(lastRunInfo.getPerson());

        return runInfo;
    }

    /**
     * Satisfies the interface; the argument goes straight into time, which is already in seconds.
     */
    public void setTimeSec(int s) {
        time = s;
    }

    // 更改为分钟单位上
    public void convertToMinutes() {
        // Integer division truncates: 90 becomes 1. Once called, time holds minutes, so persisting
        // this object afterwards stores minutes, and calling it twice divides twice.
        time /= 60;
    }

    public int getTimeMinutes() {
        // Reads without changing the field, truncating: 150 seconds gives 2.
        return time / 60;
    }

    public Integer getId() { return id; }
    public int getWarehouses() { return warehouses; }
    public int getThreads() { return threads; }
    public int getTime() { return time; }
    public String getDesc() { return desc; }
    public String getDbParams() { return dbParams; }
    public String getPerson() { return person; }
    public Date getCreatedAt() { return createdAt; }
    @Override
    public RunningStatus getStatus() { return status; }
    public String getTpmC() { return tpmC; }
    @Override
    public String getLogFilePath() { return logFilePath; }
    public String getExtra() { return extra; }

    /**
     * The no-argument constructor JPA needs; it is protected, so code outside the package and
     * subclasses must use the from factories.
     */
    protected TpccRunInfo() {}

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setWarehouses(final int warehouses) {
        this.warehouses = warehouses;
    }

    public void setThreads(final int threads) {
        this.threads = threads;
    }

    public void setTime(final int time) {
        this.time = time;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setDbParams(final String dbParams) {
        this.dbParams = dbParams;
    }

    public void setPerson(final String person) {
        this.person = person;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void setStatus(final RunningStatus status) {
        this.status = status;
    }

    public void setTpmC(final String tpmC) {
        this.tpmC = tpmC;
    }

    public void setLogFilePath(final String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    /**
     * The int fields are compared first with !=, then every object field, id and createdAt
     * included, is compared null-safely.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TpccRunInfo)) return false;
        final TpccRunInfo other = (TpccRunInfo) o;
        if (!other.canEqual(this)) return false;
        if (this.getWarehouses() != other.getWarehouses()) return false;
        if (this.getThreads() != other.getThreads()) return false;
        if (this.getTime() != other.getTime()) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$desc = this.getDesc();
        final Object other$desc = other.getDesc();
        if (this$desc == null ? other$desc != null : !this$desc.equals(other$desc)) return false;
        final Object this$dbParams = this.getDbParams();
        final Object other$dbParams = other.getDbParams();
        if (this$dbParams == null ? other$dbParams != null : !this$dbParams.equals(other$dbParams)) return false;
        final Object this$person = this.getPerson();
        final Object other$person = other.getPerson();
        if (this$person == null ? other$person != null : !this$person.equals(other$person)) return false;
        final Object this$createdAt = this.getCreatedAt();
        final Object other$createdAt = other.getCreatedAt();
        if (this$createdAt == null ? other$createdAt != null : !this$createdAt.equals(other$createdAt)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$tpmC = this.getTpmC();
        final Object other$tpmC = other.getTpmC();
        if (this$tpmC == null ? other$tpmC != null : !this$tpmC.equals(other$tpmC)) return false;
        final Object this$logFilePath = this.getLogFilePath();
        final Object other$logFilePath = other.getLogFilePath();
        if (this$logFilePath == null ? other$logFilePath != null : !this$logFilePath.equals(other$logFilePath))
            return false;
        final Object this$extra = this.getExtra();
        final Object other$extra = other.getExtra();
        if (this$extra == null ? other$extra != null : !this$extra.equals(other$extra)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof TpccRunInfo; }

    /**
     * The int fields are added to the running result directly; each object field adds its hash, or
     * 43 when null, and each step multiplies the running result by 59.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getWarehouses();
        result = result * PRIME + this.getThreads();
        result = result * PRIME + this.getTime();
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $desc = this.getDesc();
        result = result * PRIME + ($desc == null ? 43 : $desc.hashCode());
        final Object $dbParams = this.getDbParams();
        result = result * PRIME + ($dbParams == null ? 43 : $dbParams.hashCode());
        final Object $person = this.getPerson();
        result = result * PRIME + ($person == null ? 43 : $person.hashCode());
        final Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $tpmC = this.getTpmC();
        result = result * PRIME + ($tpmC == null ? 43 : $tpmC.hashCode());
        final Object $logFilePath = this.getLogFilePath();
        result = result * PRIME + ($logFilePath == null ? 43 : $logFilePath.hashCode());
        final Object $extra = this.getExtra();
        result = result * PRIME + ($extra == null ? 43 : $extra.hashCode());
        return result;
    }

    /**
     * Prints every field, and extra appears as its raw JSON string.
     */
    public String toString() {
        return "TpccRunInfo(id=" + this.getId() + ", warehouses=" + this.getWarehouses() + ", threads=" + this.getThreads() + ", time=" + this.getTime() + ", desc=" + this.getDesc() + ", dbParams=" + this.getDbParams() + ", person=" + this.getPerson() + ", createdAt=" + this.getCreatedAt() + ", status=" + this.getStatus() + ", tpmC=" + this.getTpmC() + ", logFilePath=" + this.getLogFilePath() + ", extra=" + this.getExtra() + ")";
    }
}
