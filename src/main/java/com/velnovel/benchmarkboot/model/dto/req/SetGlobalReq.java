/*
 * Holds fifteen boolean switches for database settings, and ties each one to the literal SQL text
 * of one or two global variable assignments through a SetVarQuery annotation on its field. The
 * class never reads those annotations or runs SQL itself. It only stores the flags, exposes them
 * through getters and setters, and compares, hashes and prints them field by field. Every field is
 * a primitive boolean, so a new instance starts with all switches off, and any flag that is never
 * set stays false.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import com.velnovel.benchmarkboot.model.bo.SetVarQuery;

import io.swagger.annotations.ApiModel;

/**
 * The Chinese ApiModel title labels this model in the Swagger API docs; it has no effect on
 * binding, equality or hashing.
 */
@ApiModel("自动调整数据库参数")
public class SetGlobalReq {

    /**
     * Each annotation keeps its query as a literal string beside its flag, so editing the SQL here
     * changes what the flag stands for without touching any method in this class.
     */
    @SetVarQuery(query = "set global RECORD_SQL=false;")
    private boolean noRecordSql;

    /**
     * Two assignments share one string, separated by a semicolon and a space, so this single flag
     * covers both the metric level and the CPU profile setting.
     */
    @SetVarQuery(query = "set global MPP_METRIC_LEVEL=0; set global ENABLE_CPU_PROFILE=false;")
    private boolean noCpuProfile;

    /**
     * Again two assignments in one string, but with no space after the semicolon, so the
     * separators are not uniform across fields.
     */
    @SetVarQuery(query = "set global ENABLE_BACKGROUND_STATISTIC_COLLECTION=false;set global ENABLE_STATISTIC_FEEDBACK=false;")
    private boolean noStatistics;

    @SetVarQuery(query = "set global ENABLE_DEADLOCK_DETECTION=false;")
    private boolean noDeadlockDetect;

    /**
     * Unlike the disabling flags, this one sets a fixed number, and the value 500 exists only in
     * this string.
     */
    @SetVarQuery(query = "set global CONN_POOL_MAX_POOL_SIZE=500;")
    private boolean growConnPool;

    /**
     * Both XPROTO limits get the same value, 4000, from this one string.
     */
    @SetVarQuery(query = "set global XPROTO_MAX_DN_CONCURRENT=4000;set global XPROTO_MAX_DN_WAIT_CONNECTION=4000;")
    private boolean growXConn;

    @SetVarQuery(query = "set global ENABLE_TRANS_LOG=false;")
    private boolean noTransLog;

    @SetVarQuery(query = "set global ENABLE_STATEMENTS_SUMMARY=false;")
    private boolean noStmtSummary;

    @SetVarQuery(query = "set global ENABLE_AUTO_SAVEPOINT=false;")
    private boolean noAutoSavePoint;

    /**
     * This string has spaces around the equals sign, unlike most of the others; the text is kept
     * exactly as written.
     */
    @SetVarQuery(query = "set global GROUP_PARALLELISM = 1;")
    private boolean adjustGroupParallelism;

    /**
     * This one uses a lowercase variable name and the keyword off rather than false.
     */
    @SetVarQuery(query = "set global innodb_adaptive_hash_index=off;")
    private boolean noAdaptiveHashIndex;

    @SetVarQuery(query = "set global table_open_cache=10000;")
    private boolean growTableOpenCache;

    @SetVarQuery(query = "set global innodb_thread_concurrency = 0;")
    private boolean adjustInnodbThreadConcurrency;

    /**
     * slaveRead and masterMpp are the last two switches, and equals, hashCode and toString also
     * handle them last, so adding a flag means extending all three methods in the same order.
     */
    @SetVarQuery(query = "set global ENABLE_MASTER_MPP=false;")
    private boolean slaveRead;

    @SetVarQuery(query = "set global MASTER_READ_WEIGHT=50;")
    private boolean masterMpp;

    /**
     * Getters use the is prefix because the fields are primitive booleans. equals, hashCode and
     * toString read the flags only through these getters, so a subclass overriding one getter
     * changes all three.
     */
    public boolean isNoRecordSql() {
        return this.noRecordSql;
    }

    public boolean isNoCpuProfile() {
        return this.noCpuProfile;
    }

    public boolean isNoStatistics() {
        return this.noStatistics;
    }

    public boolean isNoDeadlockDetect() {
        return this.noDeadlockDetect;
    }

    public boolean isGrowConnPool() {
        return this.growConnPool;
    }

    public boolean isGrowXConn() {
        return this.growXConn;
    }

    public boolean isNoTransLog() {
        return this.noTransLog;
    }

    public boolean isNoStmtSummary() {
        return this.noStmtSummary;
    }

    public boolean isNoAutoSavePoint() {
        return this.noAutoSavePoint;
    }

    public boolean isAdjustGroupParallelism() {
        return this.adjustGroupParallelism;
    }

    public boolean isNoAdaptiveHashIndex() {
        return this.noAdaptiveHashIndex;
    }

    public boolean isGrowTableOpenCache() {
        return this.growTableOpenCache;
    }

    public boolean isAdjustInnodbThreadConcurrency() {
        return this.adjustInnodbThreadConcurrency;
    }

    public boolean isSlaveRead() {
        return this.slaveRead;
    }

    public boolean isMasterMpp() {
        return this.masterMpp;
    }

    /**
     * Setters store the value with no checks, and passing false turns a flag off again.
     */
    public void setNoRecordSql(final boolean noRecordSql) {
        this.noRecordSql = noRecordSql;
    }

    public void setNoCpuProfile(final boolean noCpuProfile) {
        this.noCpuProfile = noCpuProfile;
    }

    public void setNoStatistics(final boolean noStatistics) {
        this.noStatistics = noStatistics;
    }

    public void setNoDeadlockDetect(final boolean noDeadlockDetect) {
        this.noDeadlockDetect = noDeadlockDetect;
    }

    public void setGrowConnPool(final boolean growConnPool) {
        this.growConnPool = growConnPool;
    }

    public void setGrowXConn(final boolean growXConn) {
        this.growXConn = growXConn;
    }

    public void setNoTransLog(final boolean noTransLog) {
        this.noTransLog = noTransLog;
    }

    public void setNoStmtSummary(final boolean noStmtSummary) {
        this.noStmtSummary = noStmtSummary;
    }

    public void setNoAutoSavePoint(final boolean noAutoSavePoint) {
        this.noAutoSavePoint = noAutoSavePoint;
    }

    public void setAdjustGroupParallelism(final boolean adjustGroupParallelism) {
        this.adjustGroupParallelism = adjustGroupParallelism;
    }

    public void setNoAdaptiveHashIndex(final boolean noAdaptiveHashIndex) {
        this.noAdaptiveHashIndex = noAdaptiveHashIndex;
    }

    public void setGrowTableOpenCache(final boolean growTableOpenCache) {
        this.growTableOpenCache = growTableOpenCache;
    }

    public void setAdjustInnodbThreadConcurrency(final boolean adjustInnodbThreadConcurrency) {
        this.adjustInnodbThreadConcurrency = adjustInnodbThreadConcurrency;
    }

    public void setSlaveRead(final boolean slaveRead) {
        this.slaveRead = slaveRead;
    }

    public void setMasterMpp(final boolean masterMpp) {
        this.masterMpp = masterMpp;
    }

    /**
     * Compares all fifteen flags in declaration order and returns false at the first mismatch.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SetGlobalReq)) {
            return false;
        }
        final SetGlobalReq other = (SetGlobalReq) o;
        // Asking the other object's canEqual, rather than this one's, lets a subclass that narrows
        // canEqual refuse equality with a plain SetGlobalReq from either side, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.isNoRecordSql() != other.isNoRecordSql()) {
            return false;
        }
        if (this.isNoCpuProfile() != other.isNoCpuProfile()) {
            return false;
        }
        if (this.isNoStatistics() != other.isNoStatistics()) {
            return false;
        }
        if (this.isNoDeadlockDetect() != other.isNoDeadlockDetect()) {
            return false;
        }
        if (this.isGrowConnPool() != other.isGrowConnPool()) {
            return false;
        }
        if (this.isGrowXConn() != other.isGrowXConn()) {
            return false;
        }
        if (this.isNoTransLog() != other.isNoTransLog()) {
            return false;
        }
        if (this.isNoStmtSummary() != other.isNoStmtSummary()) {
            return false;
        }
        if (this.isNoAutoSavePoint() != other.isNoAutoSavePoint()) {
            return false;
        }
        if (this.isAdjustGroupParallelism() != other.isAdjustGroupParallelism()) {
            return false;
        }
        if (this.isNoAdaptiveHashIndex() != other.isNoAdaptiveHashIndex()) {
            return false;
        }
        if (this.isGrowTableOpenCache() != other.isGrowTableOpenCache()) {
            return false;
        }
        if (this.isAdjustInnodbThreadConcurrency() != other.isAdjustInnodbThreadConcurrency()) {
            return false;
        }
        if (this.isSlaveRead() != other.isSlaveRead()) {
            return false;
        }
        if (this.isMasterMpp() != other.isMasterMpp()) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state should override this to accept only its own type, so equality
     * stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SetGlobalReq;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and folds in each flag as result times 59, plus 79 for true or 97 for false,
        // with int overflow wrapping silently. With every flag false, the first flag gives
        // 1*59+97=156, the second gives 156*59+97=9301, and so on through all fifteen.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isNoRecordSql() ? 79 : 97);
        result = result * PRIME + (this.isNoCpuProfile() ? 79 : 97);
        result = result * PRIME + (this.isNoStatistics() ? 79 : 97);
        result = result * PRIME + (this.isNoDeadlockDetect() ? 79 : 97);
        result = result * PRIME + (this.isGrowConnPool() ? 79 : 97);
        result = result * PRIME + (this.isGrowXConn() ? 79 : 97);
        result = result * PRIME + (this.isNoTransLog() ? 79 : 97);
        result = result * PRIME + (this.isNoStmtSummary() ? 79 : 97);
        result = result * PRIME + (this.isNoAutoSavePoint() ? 79 : 97);
        result = result * PRIME + (this.isAdjustGroupParallelism() ? 79 : 97);
        result = result * PRIME + (this.isNoAdaptiveHashIndex() ? 79 : 97);
        result = result * PRIME + (this.isGrowTableOpenCache() ? 79 : 97);
        result = result * PRIME + (this.isAdjustInnodbThreadConcurrency() ? 79 : 97);
        result = result * PRIME + (this.isSlaveRead() ? 79 : 97);
        result = result * PRIME + (this.isMasterMpp() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        // Prints every flag by name in field order, so the whole switch set shows up in one log
        // line.
        return "SetGlobalReq(noRecordSql=" + this.isNoRecordSql() + ", noCpuProfile=" + this.isNoCpuProfile() + ", noStatistics=" + this.isNoStatistics() + ", noDeadlockDetect=" + this.isNoDeadlockDetect() + ", growConnPool=" + this.isGrowConnPool() + ", growXConn=" + this.isGrowXConn() + ", noTransLog=" + this.isNoTransLog() + ", noStmtSummary=" + this.isNoStmtSummary() + ", noAutoSavePoint=" + this.isNoAutoSavePoint() + ", adjustGroupParallelism=" + this.isAdjustGroupParallelism() + ", noAdaptiveHashIndex=" + this.isNoAdaptiveHashIndex() + ", growTableOpenCache=" + this.isGrowTableOpenCache() + ", adjustInnodbThreadConcurrency=" + this.isAdjustInnodbThreadConcurrency() + ", slaveRead=" + this.isSlaveRead() + ", masterMpp=" + this.isMasterMpp() + ")";
    }
}
