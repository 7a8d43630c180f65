/*
 * Provides the shared base for benchmark services. It forwards lifecycle calls to a
 * BenchmarkAccessor, logs any failure under the benchmark's name and rethrows it as a
 * RuntimeException. The connection record comes from the BenchmarkContext singleton, so prepare
 * and dataset validation both use whatever record is current. Subclasses supply how new settings
 * map onto the record, run comparison, deletion and the two validation steps. This class adds the
 * id-list limits, task-state checks and log-file checks around them.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.exception.LogNotFoundException;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.model.dto.rsp.ValidateDatasetRsp;
import com.velnovel.benchmarkboot.service.IBenchmarkService;
import com.velnovel.benchmarkboot.service.worker.BenchmarkAccessor;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseBenchmarkService implements IBenchmarkService {
    private static final Logger log = LoggerFactory.getLogger(BaseBenchmarkService.class);

    protected final PathConfigConstant pathConfigConstant;

    /**
     * Every lifecycle call goes to this accessor, and it is also the source of the status that
     * getStatus reports.
     */
    protected final BenchmarkAccessor accessor;

    protected BaseBenchmarkService(PathConfigConstant pathConfigConstant, BenchmarkAccessor accessor) {
        this.pathConfigConstant = pathConfigConstant;
        this.accessor = accessor;
    }

    /**
     * Returns the accessor to idle; stop calls this in its finally block.
     */
    public void setIdle() {
        accessor.setIdle();
    }

    @Override
    public void updateDbInfo(BenchmarkDbInfo dbInfo) {
        // The success message is logged only if the accessor accepts the record; any failure is
        // logged and rethrown unchecked.
        try {
            accessor.update(dbInfo);
        } catch (Exception e) {
            log.error("Failed to update {} config: {}", getBenchmarkName(), e.getMessage());
            throw new RuntimeException(e);
        }
        log.info("{} db info file update successfully", getBenchmarkName());
    }

    /**
     * The record is changed from the logical settings first and only then handed to the accessor,
     * so the accessor receives the new values.
     */
    public void updateDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo) {
        updateByNewDbInfo(dbInfo, newDbInfo);
        updateDbInfo(dbInfo);
    }

    protected abstract void updateByNewDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo);

    @Override
    public void prepare(BaseRunProperty property, RunningContext context) {
        try {
            // Session variables are set on the target database before data loading starts; a
            // failure in either step is logged and rethrown unchecked.
            beforePrepare();
            accessor.prepare(property, context);
        } catch (Exception e) {
            log.error("Failed to prepare {}: {}", getBenchmarkName(), e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the current connection record from the shared context, and the accessor decides which
     * database mode is passed to JdbcUtil.
     */
    private void beforePrepare() {
        final BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        JdbcUtil.setVarBeforeLoadData(benchmarkDbInfo, accessor.getDbMode(benchmarkDbInfo));
    }

    /**
     * Check be stressed db is satisfy the condition
     */
    public void beforeRunCheck() {
        accessor.beforeRunCheck();
    }

    @Override
    public BenchmarkStatus getStatus() {
        return accessor.getStatus();
    }

    @Override
    public void stop() {
        // The finally block resets to idle even when stopping throws, so the status does not stay
        // busy after a failed stop; only the success log depends on a clean stop.
        try {
            accessor.stop();
        } catch (Exception e) {
            log.error("Failed to stop {}: {}", getBenchmarkName(), e.getMessage());
            throw new RuntimeException(e);
        } finally {
            setIdle();
        }
        log.info("Stop {} successfully", getBenchmarkName());
    }

    @Override
    public void warmup() {
        // implements if need
    }

    @Override
    public void runBenchmark(BaseRunProperty runProperty, RunningContext context) {
        try {
            accessor.run(runProperty, context);
        } catch (Exception e) {
            log.error("Failed to run {}: {}", getBenchmarkName(), e.getMessage());
            // The accessor records the failure for this context before the exception propagates to
            // the caller.
            accessor.taskFailed(context);
            throw new RuntimeException(e);
        }
        log.info("Run {} successfully", getBenchmarkName());
    }

    public abstract QpsCompareResult compareResult(Integer firstId, Integer secondId);

    /**
     * The list is checked before the subclass sees it, so compareResultInner never gets a null or
     * oversized list.
     */
    public CompareResult compareResult(List<Integer> idList) {
        idListCheck(idList);
        return compareResultInner(idList);
    }

    public abstract CompareResult compareResultInner(List<Integer> idList);

    /**
     * The check and the subclass deletion run in one Spring transaction when called through the
     * bean proxy, so the deletions commit or roll back together.
     */
    @Transactional
    public void delete(List<Integer> idList) {
        idListCheck(idList);
        deleteInner(idList);
    }

    public abstract void deleteInner(List<Integer> idList);

    /**
     * Rejects a null list and any list longer than ServerConstants.MAX_BATCH_DELETE_COUNT; an
     * empty list passes. Compare and delete share this check.
     */
    protected void idListCheck(List<Integer> idList) {
        if (idList == null) {
            throw new IllegalArgumentException("Empty id list");
        }
        if (idList.size() > ServerConstants.MAX_BATCH_DELETE_COUNT) {
            throw new IllegalArgumentException("Batch delete more than 10");
        }
    }

    /**
     * A missing record raises IllegalArgumentException, and any status other than RUNNING raises
     * IllegalStateException.
     */
    protected void checkTaskRunning(ILoggedBenchmarkRunInfo runInfo, Integer id) {
        if (runInfo == null) {
            throw new IllegalArgumentException("Cannot find result for Task-" + id);
        }
        if (runInfo.getStatus() != RunningStatus.RUNNING) {
            throw new IllegalStateException("Task is not in RUNNING state");
        }
    }

    /**
     * The checks run in order: the record exists, its status is COMPLETED, a path is set, and the
     * file exists and is readable. The first check that fails decides which exception is thrown.
     */
    protected File getAndCheckLogFile(ILoggedBenchmarkRunInfo runInfo, Integer id) {
        if (runInfo == null) {
            throw new IllegalArgumentException("Cannot find result for Task-" + id);
        }
        if (runInfo.getStatus() != RunningStatus.COMPLETED) {
            throw new IllegalStateException("Task is not in COMPLETED state");
        }
        if (runInfo.getLogFilePath() == null) {
            throw new LogNotFoundException("Cannot access log file for Task-" + id);
        }
        final File logFile = new File(runInfo.getLogFilePath());
        if (!logFile.exists() || !logFile.canRead()) {
            throw new LogNotFoundException("Cannot access log file: " + runInfo.getLogFilePath());
        }
        return logFile;
    }

    public String getBenchmarkName() {
        return getType().getName();
    }

    public ValidateDatasetRsp validateDataset() {
        // Validation runs only while the status is IDLE; any other state raises
        // IllegalStateException naming that state.
        if (getStatus() != BenchmarkStatus.IDLE) {
            throw new IllegalStateException(getBenchmarkName()
                + " is in " + getStatus().name() + " state");
        }

        // Both validation steps write into this one builder, so the response holds the messages
        // from each step that ran.
        final MultiLineMessageBuilder msgBuilder = new MultiLineMessageBuilder();
        final BenchmarkDbInfo dbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        // Connects to this benchmark's own database; try-with-resources closes the statement and
        // the connection on every exit.
        try (Connection conn = JdbcUtil.getDbConnection(dbInfo, dbInfo.getDbName(getType()));
            Statement stmt = conn.createStatement()) {
            boolean success = validateTables(stmt, msgBuilder);
            // Data checks run only after the table checks pass. For example, if the tables fail,
            // the result is success false and carries only the table messages.
            if (success) {
                success = validateData(stmt, msgBuilder);
            }
            return new ValidateDatasetRsp(msgBuilder.build(), success);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract RunningContext getContext();

    /**
     * Returning false here skips validateData and marks the dataset invalid.
     */
    protected abstract boolean validateTables(Statement stmt, MultiLineMessageBuilder msgBuilder)
        throws SQLException;

    protected abstract boolean validateData(Statement stmt, MultiLineMessageBuilder msgBuilder)
        throws SQLException;
}
