/*
 * TPC-C side of the benchmark service. It validates that every bmsql table exists, that the
 * warehouse count matches the config row, and that the consistency queries return no rows. It
 * reads tpmC points from a run's log, where the processor builds complete records, so no
 * time-stamping is done here. It hands a run's my_result directory to TpccAccessor for transaction
 * response times. While a run is in progress it returns a copy of the live queue from TpccContext.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.TpccRunInfo;
import com.velnovel.benchmarkboot.exception.LogNotFoundException;
import com.velnovel.benchmarkboot.exception.TaskNotFoundException;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.TpccContext;
import com.velnovel.benchmarkboot.model.benchmark.TpccTpmcProcessor;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.repo.TpccRunRepository;
import com.velnovel.benchmarkboot.service.ITpccBenchmark;
import com.velnovel.benchmarkboot.service.worker.BenchmarkAccessor;
import com.velnovel.benchmarkboot.service.worker.TpccAccessor;
import com.velnovel.benchmarkboot.util.Preconditions;
import com.velnovel.benchmarkboot.util.StatUtil;
import com.velnovel.benchmarkboot.util.TpccUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("pathConfigConstant")
public class TpccService extends BaseBenchmarkService implements ITpccBenchmark {

    private static final Logger log = LoggerFactory.getLogger(TpccService.class);

    /**
     * Source of TpccRunInfo records used by every id-based entry point below.
     */
    @Resource
    private TpccRunRepository tpccRunRepository;

    /**
     * Max chart points count.
     */
    private static final int MAX_TPMC_RESULT_SIZE = 1800 * 2;

    @Autowired
    public TpccService(PathConfigConstant pathConfigConstant, BenchmarkAccessor tpccAccessor) {
        super(pathConfigConstant, tpccAccessor);
    }

    @Override
    protected void updateByNewDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo) {
        // Only the TPC-C name and mode fields change; the sysbench fields on the same object stay
        // as they were.
        dbInfo.setTpccDbName(newDbInfo.getDbName());
        dbInfo.setTpccMode(newDbInfo.getDbMode());
    }

    /**
     * Validate table in tpcc format. All tpcc tables should exists.
     */
    @Override
    protected boolean validateTables(Statement stmt, MultiLineMessageBuilder result) throws SQLException {
        // Works on a copy, so the shared TABLE_NAMES stays intact. Each table the database reports
        // is removed, and whatever remains is missing. Extra tables in the database do not affect
        // the result.
        Set<String> tableNameSet = new HashSet<>(TpccUtil.TABLE_NAMES);

        try (ResultSet rs = stmt.executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                tableNameSet.remove(rs.getString(1));
            }
        }

        if (tableNameSet.isEmpty()) {
            result.appendLine("All tables exist. ");
            return true;
        } else {
            // HashSet has no defined order, so the missing names may be listed in any order.
            result.appendLine(String.format("Missing tables: [%s]. ", String.join(",", tableNameSet)));
            return false;
        }
    }

    /**
     * Validate tpcc data: warehouse count and dataset consistency.
     */
    @Override
    protected boolean validateData(Statement stmt, MultiLineMessageBuilder result) throws SQLException {
        // Check warehouse rows.
        int expectedWarehouse;
        // The expected warehouse count is read from the benchmark's own config table. A missing
        // row throws rather than returning false, so the caller gets an exception instead of a
        // message.
        try (ResultSet rs = stmt.executeQuery("select cfg_value from bmsql_config where cfg_name='warehouses'")) {
            if (rs.next()) {
                expectedWarehouse = rs.getInt(1);
            } else {
                throw new RuntimeException("Missing warehouse config");
            }

        }

        try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM bmsql_warehouse")) {
            rs.next();
            int warehouse = rs.getInt(1);
            // A mismatch stops validation here, so the data queries below only run once the
            // warehouse count is correct.
            if (warehouse != expectedWarehouse) {
                result.appendLine(String.format(
                    "Expect %d warehouses, actually got %d from bmsql_warehouse. ",
                    expectedWarehouse, warehouse));
                return false;
            }

            result.appendLine(String.format("Warehouse count: %d is correct. ", expectedWarehouse));
        }

        // Check data rows.
        for (String validateSql : TpccUtil.VALIDATE_SQLS) {
            // Each consistency query is expected to return no rows; the first query that returns
            // any row fails the whole dataset check.
            try (ResultSet rs = stmt.executeQuery(validateSql)) {
                if (rs.next()) {
                    result.appendLine("Dataset is incorrect, please check manually. ");
                    return false;
                }
            }
        }

        result.appendLine("Dataset is complete. ");
        return true;
    }

    @Override
    public QpsCompareResult<TpccRunInfo> compareResult(Integer id1, Integer id2) {
        TpccRunInfo task1 = getNonNullRunInfo(id1);
        TpccRunInfo task2 = getNonNullRunInfo(id2);
        // Both logs are parsed in full up to the point cap before merging; a missing run or log
        // throws first.
        List<QpsDataRecord> qpsResultList1 = getTpmcResultList(task1);
        List<QpsDataRecord> qpsResultList2 = getTpmcResultList(task2);
        // The series are labelled "tpmC" rather than "QPS" but go through the same merge as
        // sysbench.
        List<QpsDataRecord> qpsList = StatUtil.mergeQpsList(qpsResultList1, id1, qpsResultList2, id2, "tpmC");

        QpsCompareResult<TpccRunInfo> result = new QpsCompareResult<>(qpsList);
        result.setTask1(task1);
        result.setTask2(task2);

        return result;
    }

    @Override
    public CompareResult<TpccRunInfo> compareResultInner(List<Integer> idList) {
        CompareResult<TpccRunInfo> result = new CompareResult<>();
        // Fails on the first unknown id, so no partial result is returned.
        idList.forEach(id -> {
            TpccRunInfo task = getNonNullRunInfo(id);
            result.addResult(task);
        });
        return result;
    }

    @Override
    public void deleteInner(List<Integer> idList) {
        tpccRunRepository.deleteByIdList(idList);
    }

    @Override
    public RunningContext getContext() {
        // Same singleton that checkTaskRunning and the realtime queue rely on.
        return TpccContext.getInstance();
    }

    /**
     * Process transaction response times from the my_result dir.
     * @param id run id
     * @return response time message
     */
    public String getTrxResponseTime(Integer id) {
        // The result directory is derived from the run id, not read from the log. The accessor
        // writes its findings into the message builder, which is returned as one string.
        TpccRunInfo runInfo = getNonNullRunInfo(id);

        // Locate my_result dir by run id.
        File myResultDir = getMyResultDir(runInfo.getId());

        // Do process response time.
        MultiLineMessageBuilder result = new MultiLineMessageBuilder();
        ((TpccAccessor) accessor).processTrxRt(myResultDir, result);
        return result.build();
    }

    private File getMyResultDir(Integer id) {
        // The directory name is the result-dir prefix followed by the run id, for example the
        // prefix plus "7" for run 7, placed under TPCC_HOME.
        String myResultDirName = ServerConstants.TPCC_RESULT_DIR_PREFIX + id;
        String myResultDirPath = getRunAbsPath(myResultDirName);
        File myResultDir = new File(myResultDirPath);

        // A path that exists but is a plain file is treated the same as a missing one.
        if (myResultDir.exists() && myResultDir.isDirectory()) {
            return myResultDir;
        } else {
            throw new LogNotFoundException("Response time result dir is not found: " + myResultDirPath);
        }
    }

    /**
     * Finds the result directory from the log text: the first line containing "resultDirectory="
     * decides. Everything after the marker is taken as the directory name, so a line ending
     * "resultDirectory=res_1" yields "res_1" under TPCC_HOME. A match whose directory is missing
     * throws at once, and a log with no match throws after the loop.
     */
    private File parseMyResultDir(File logFile) {
        String targetPattern = "resultDirectory=";
        String line = null;

        try (BufferedReader logReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(logFile)))) {
            while ((line = logReader.readLine()) != null) {
                int idx = line.indexOf(targetPattern);
                if (idx == -1) {
                    continue;
                }

                // Get target dir and determine existence.
                String myResultDirName = line.substring(idx + targetPattern.length());
                String myResultDirPath = getRunAbsPath(myResultDirName);
                File myResultDir = new File(myResultDirPath);
                if (myResultDir.exists() && myResultDir.isDirectory()) {
                    return myResultDir;
                } else {
                    throw new LogNotFoundException("Response time result dir is not found");
                }
            }
        } catch (FileNotFoundException e) {
            // A missing log file is reported as LogNotFoundException rather than a raw IO error;
            // other read errors are wrapped as unchecked.
            throw new LogNotFoundException("TPC-C log file is not found");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        throw new LogNotFoundException("Response time result dir is not found");
    }

    private String getRunAbsPath(String myResultDirName) {
        // Joins with a plain "/", so the name is always treated as relative to TPCC_HOME.
        String tpccHome = pathConfigConstant.TPCC_HOME;
        return tpccHome + "/" + myResultDirName;
    }

    private List<QpsDataRecord> getTpmcResultList(TpccRunInfo runInfo) {
        Preconditions.checkNotNull(runInfo, "TPC-C runInfo is null");

        // The base class locates the run's log and fails before any reading if it is absent.
        File logFile = getAndCheckLogFile(runInfo, runInfo.getId());
        List<QpsDataRecord> tpmcDataRecordList = new ArrayList<>();
        TpccTpmcProcessor tpmcProcessor = new TpccTpmcProcessor();

        try (BufferedReader logReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(logFile)))
        ) {
            String line;
            while ((line = logReader.readLine()) != null) {
                // Lines that carry no tpmC value give null and are skipped; accepted records keep
                // whatever time the processor assigned.
                QpsDataRecord qpsRecord = tpmcProcessor.processLine(line);
                if (qpsRecord == null) {
                    continue;
                }

                tpmcDataRecordList.add(qpsRecord);
                // Stops at 3600 points (1800 * 2) and ignores the rest of the log.
                if (tpmcDataRecordList.size() >= MAX_TPMC_RESULT_SIZE) {
                    return tpmcDataRecordList;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return tpmcDataRecordList;
    }

    /**
     * Private here, unlike the sysbench version, so only this class relies on it.
     */
    private TpccRunInfo getNonNullRunInfo(Integer id) {
        TpccRunInfo runInfo = tpccRunRepository.findById(id);
        if (runInfo == null) {
            throw new TaskNotFoundException("Task-" + id + " cannot be found");
        }
        return runInfo;
    }

    public List<QpsDataRecord> getTpmcResultList(Integer id) {
        Preconditions.checkNotNull(id, "Id cannot be null");
        // A missing id is passed on as null and rejected by the overload's null check.
        TpccRunInfo runInfo = tpccRunRepository.findById(id);

        return getTpmcResultList(runInfo);
    }

    public List<QpsDataRecord> getRealtimeQpsResultList(Integer id) {
        Preconditions.checkNotNull(id, "Id cannot be null");
        TpccRunInfo runInfo = tpccRunRepository.findById(id);

        return getRealtimeQpsResultList(runInfo);
    }

    private List<QpsDataRecord> getRealtimeQpsResultList(TpccRunInfo runInfo) {
        Preconditions.checkNotNull(runInfo, "TPC-C run info is null");

        // Live data is only served while the base class reports this run as running.
        checkTaskRunning(runInfo, runInfo.getId());

        Queue<QpsDataRecord> realtimeQpsQueue = getContext().getRealtimeQpsQueue();
        // An empty queue returns null rather than an empty list.
        if (realtimeQpsQueue.isEmpty()) {
            return null;
        }

        // Returns a snapshot of the queue; unlike the sysbench path, the records keep the dates
        // they already carry.
        return new ArrayList<>(realtimeQpsQueue);
    }
}
