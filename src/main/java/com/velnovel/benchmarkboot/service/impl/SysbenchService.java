/*
 * Sysbench side of the benchmark service. It checks that a target database holds numbered sbtest
 * tables and reports their row count. It turns a finished run's log into one QPS point per second
 * and reads live points from the shared sysbench running context while a run is in progress. It
 * also builds compare and delete results from run records in SysbenchRunRepository. Log lookup,
 * the running check and the accessor come from BaseBenchmarkService. Both QPS paths stamp points
 * by counting whole seconds from the run's creation time.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;
import com.velnovel.benchmarkboot.exception.TaskNotFoundException;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchQpsProcessor;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.repo.SysbenchRunRepository;
import com.velnovel.benchmarkboot.service.ISysbenchBenchmark;
import com.velnovel.benchmarkboot.service.worker.BenchmarkAccessor;
import com.velnovel.benchmarkboot.util.Preconditions;
import com.velnovel.benchmarkboot.util.StatUtil;
import com.velnovel.benchmarkboot.util.SysbenchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("pathConfigConstant")
public class SysbenchService extends BaseBenchmarkService implements ISysbenchBenchmark {

    private static final Logger log = LoggerFactory.getLogger(SysbenchService.class);

    /**
     * Source of SysbenchRunInfo records; every id-based entry point here starts with a findById on
     * it.
     */
    @Resource
    private SysbenchRunRepository sysbenchRunRepository;

    /**
     * Max chart points count.
     */
    private static final int MAX_QPS_RESULT_SIZE = 1800 * 12;

    /**
     * FastDateFormat is thread-safe, so this one instance is shared by all callers of the
     * log-parsing path; the realtime path builds its own SimpleDateFormat instead.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("HH:mm:ss");

    @Autowired
    public SysbenchService(PathConfigConstant pathConfigConstant, BenchmarkAccessor sysbenchAccessor) {
        super(pathConfigConstant, sysbenchAccessor);
    }

    @Override
    protected void updateByNewDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo) {
        // Only the sysbench name and mode fields are overwritten; the other benchmark's settings
        // on the same BenchmarkDbInfo stay as they were.
        dbInfo.setSysbenchDbName(newDbInfo.getDbName());
        dbInfo.setSysbenchMode(newDbInfo.getDbMode());
    }

    /**
     * Validate table in sysbench format:
     * - All tables named `sbtestX` where X runs from 1 to the table count
     */
    @Override
    protected boolean validateTables(Statement stmt, MultiLineMessageBuilder stringBuilder) throws SQLException {
        // Counts tables whose name starts with the sysbench prefix and tracks the largest numeric
        // suffix. The set passes only when the count equals that suffix: sbtest1..sbtest4 gives 4
        // == 4 and passes, while sbtest1, sbtest2, sbtest5 gives 3 < 5 and fails.
        int count = 0;
        int maxTableId = -1;

        try (ResultSet rs = stmt.executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                String tableName = rs.getString(1);
                if (StringUtils.startsWith(tableName, SysbenchUtil.TABLE_NAME_PREFIX)) {
                    try {
                        // A suffix that is not an integer throws here. The table is then logged
                        // and skipped, so it adds to neither the count nor the max id.
                        int tableId = Integer.parseInt(tableName.substring(SysbenchUtil.TABLE_NAME_PREFIX.length()));
                        maxTableId = Math.max(maxTableId, tableId);
                        count++;
                    } catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                }
            }
        }

        // With no matching table, maxTableId stays -1, so this check must come before the
        // count/max comparisons.
        if (count == 0) {
            stringBuilder.appendLine("No tables matching [sbtest] in sysbench databases. ");
            return false;
        } else if (count == maxTableId) {
            stringBuilder.appendLine(String.format("Sysbench table count: %d. ", count));
            return true;
        } else if (count < maxTableId) {
            stringBuilder.appendLine(String.format("Sysbench table count [%d] is less than max table id [%d]. ", count, maxTableId));
        } else {
            stringBuilder.appendLine(String.format("Sysbench table count [%d] is more than max table id [%d]. ", count, maxTableId));
        }
        return false;
    }

    /**
     * Report the row count of `sbtest1` table; data content is not checked.
     * @param stmt SQL statement
     * @param result message result
     * @return always true
     */
    @Override
    protected boolean validateData(Statement stmt, MultiLineMessageBuilder result) throws SQLException {
        // The query throws SQLException if sbtest1 does not exist; COUNT(*) always yields exactly
        // one row, so rs.next() needs no check.
        try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM sbtest1")) {
            rs.next();
            int tableSize = rs.getInt(1);
            result.appendLine(String.format("Checked [sbtest1] table size: %d. ", tableSize));
        }
        return true;
    }

    /**
     * Parse sysbench log file from our controlled logs.
     *
     * @param runInfo sysbench run info
     * @return QPS results.
     */
    public List<QpsDataRecord> getQpsResultList(SysbenchRunInfo runInfo) {
        Preconditions.checkNotNull(runInfo, "Sysbench run info is null");

        // The base class resolves the run's log file and fails if it is absent, before any parsing
        // starts.
        File logFile = getAndCheckLogFile(runInfo, runInfo.getId());

        // Initialize record time by run info.
        Date createdAt = runInfo.getCreatedAt();
        // The point times are derived rather than read from the log: the first QPS line is stamped
        // createdAt + 1s and each later one a further second on. For example, createdAt 10:00:00
        // gives 10:00:01, 10:00:02, 10:00:03.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createdAt);
        // Sysbench log is record every second. So add 1 sec at first.
        calendar.add(Calendar.SECOND, 1);

        SysbenchQpsProcessor qpsProcessor = new SysbenchQpsProcessor();
        List<QpsDataRecord> qpsDataRecordList = new ArrayList<>();

        try (BufferedReader logReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(logFile)))
        ) {
            String line;
            while ((line = logReader.readLine()) != null) {
                // Lines without a QPS value return null and are skipped without advancing the
                // clock, so only QPS lines consume seconds.
                Float qps = qpsProcessor.processQps(line);
                if (qps == null) {
                    continue;
                }
                qpsDataRecordList.add(new QpsDataRecord(dateFormat.format(calendar.getTime()), "QPS", qps));

                // Stops at 21600 points (1800 * 12) and ignores the rest of the log.
                if (qpsDataRecordList.size() >= MAX_QPS_RESULT_SIZE) {
                    return qpsDataRecordList;
                }

                calendar.add(Calendar.SECOND, 1);
            }
        } catch (IOException e) {
            // IO failures while reading the log surface as unchecked exceptions to the caller.
            throw new RuntimeException(e);
        }

        return qpsDataRecordList;
    }

    /**
     * Build QPS results from the realtime qps queue.
     *
     * @param runInfo sysbench run info
     * @return QPS results, or null if the queue is empty.
     */
    private List<QpsDataRecord> getRealtimeQpsResultList(SysbenchRunInfo runInfo) {
        // Created per call because SimpleDateFormat is not thread-safe, unlike the shared
        // FastDateFormat field.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm:ss");
        Preconditions.checkNotNull(runInfo, "Sysbench run info is null");
        // Live data is only served for a run the base class reports as running.
        checkTaskRunning(runInfo, runInfo.getId());

        Queue<QpsDataRecord> realtimeQpsQueue = getContext().getRealtimeQpsQueue();
        // An empty queue returns null, not an empty list, so callers must handle null.
        if (realtimeQpsQueue.isEmpty()) {
            return null;
        }

        // Initialize record time by run info.
        Date createdAt = runInfo.getCreatedAt();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createdAt);

        // The cast depends on the sysbench context holding a SysbenchQpsProcessor; its current
        // line count marks how many QPS seconds have been read so far.
        SysbenchQpsProcessor qpsProcessor = (SysbenchQpsProcessor) getContext().getRealtimeQpsProcessor();

        // Format date by calendar.
        ArrayList<QpsDataRecord> qpsDataRecords = new ArrayList<>(realtimeQpsQueue);
        // Sysbench log is record every second. So add 1 sec at first.
        int curLine = qpsProcessor.getCurLine();
        // The default offset of 1 matches the log path's first point at createdAt + 1s. Once the
        // buffer is full, older points have been dropped, so the start is moved past them. For
        // example, with a buffer of 300 and curLine 500, the offset is 1 + 500 - 300 = 201.
        int secondOffset = 1;
        // A full queue has dropped older records; shift the start time past them.
        if (qpsDataRecords.size() >= ServerConstants.BUFFERED_QPS_COUNT) {
            secondOffset += curLine - ServerConstants.BUFFERED_QPS_COUNT;
        }
        calendar.add(Calendar.SECOND, secondOffset);

        for (QpsDataRecord qpsDataRecord : qpsDataRecords) {
            // The list copy is shallow, so setDate rewrites the record objects that are still held
            // in the shared queue.
            qpsDataRecord.setDate(localDateFormat.format(calendar.getTime()));
            calendar.add(Calendar.SECOND, 1);
        }

        return qpsDataRecords;
    }

    /**
     * A missing id reaches the run-info overload as null and is rejected by its null check.
     */
    public List<QpsDataRecord> getQpsResultList(Integer id) {
        Preconditions.checkNotNull(id, "Id cannot be null");
        SysbenchRunInfo runInfo = sysbenchRunRepository.findById(id);
        return getQpsResultList(runInfo);
    }

    public List<QpsDataRecord> getRealtimeQpsResultList(Integer id) {
        Preconditions.checkNotNull(id, "Id cannot be null");
        SysbenchRunInfo runInfo = sysbenchRunRepository.findById(id);
        return getRealtimeQpsResultList(runInfo);
    }

    @Override
    public QpsCompareResult<SysbenchRunInfo> compareResult(Integer id1, Integer id2) {
        // Both runs must exist; a missing one throws TaskNotFoundException before any log is read.
        SysbenchRunInfo task1 = getNonNullRunInfo(id1);
        SysbenchRunInfo task2 = getNonNullRunInfo(id2);
        List<QpsDataRecord> qpsResultList1 = getQpsResultList(task1);
        List<QpsDataRecord> qpsResultList2 = getQpsResultList(task2);
        // Both parsed lists are merged into one series list under the "QPS" label, keyed by the
        // two run ids.
        List<QpsDataRecord> qpsList = StatUtil.mergeQpsList(qpsResultList1, id1, qpsResultList2, id2, "QPS");

        QpsCompareResult<SysbenchRunInfo> result = new QpsCompareResult<>(qpsList);
        result.setTask1(task1);
        result.setTask2(task2);

        return result;
    }

    @Override
    public CompareResult<SysbenchRunInfo> compareResultInner(List<Integer> idList) {
        CompareResult<SysbenchRunInfo> result = new CompareResult<>();
        // Fails on the first unknown id, so no partial result is returned.
        idList.forEach(id -> {
            SysbenchRunInfo task = getNonNullRunInfo(id);
            result.addResult(task);
        });
        return result;
    }

    @Override
    public void deleteInner(List<Integer> idList) {
        log.info("Deleting sysbench task: {}", idList);
        sysbenchRunRepository.deleteByIdList(idList);
    }

    @Override
    public RunningContext getContext() {
        // The singleton context is the same object the running-state check and the realtime queue
        // read from.
        return SysbenchContext.getInstance();
    }

    /**
     * Public so that callers outside this class can get the same not-found behaviour as the
     * compare methods.
     */
    public SysbenchRunInfo getNonNullRunInfo(Integer id) {
        SysbenchRunInfo runInfo = sysbenchRunRepository.findById(id);
        if (runInfo == null) {
            throw new TaskNotFoundException("Task-" + id + " cannot be found");
        }
        return runInfo;
    }
}
