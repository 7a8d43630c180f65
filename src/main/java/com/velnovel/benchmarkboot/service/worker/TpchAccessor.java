/*
 * Runs the TPC-H benchmark against the configured database in two asynchronous phases that share
 * the volatile stopped flag and the inherited status. Prepare may create the tables, sets loader
 * parallelism with a shell script and saves the run as RUNNING. It then starts a "tpch-loader"
 * thread that runs the load, index and analyze scripts in that order. Run starts a thread that
 * executes the chosen queries one at a time, times each, and saves the growing results after every
 * query. Both threads end by offering the end mark to the log queue and setting status to IDLE,
 * and stop() can kill the query in flight through the recorded connection id.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.alibaba.fastjson.JSON;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.TpchRunInfo;
import com.velnovel.benchmarkboot.exception.QueryFailedException;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.QpsLineProcessor;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.TpchContext;
import com.velnovel.benchmarkboot.model.benchmark.TpchQuery;
import com.velnovel.benchmarkboot.model.benchmark.TpchSingleQueryResult;
import com.velnovel.benchmarkboot.model.benchmark.TpchTableDdl;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TpchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpchProperty;
import com.velnovel.benchmarkboot.model.bo.TpchQueryHintMap;
import com.velnovel.benchmarkboot.repo.TpchRunRepository;
import com.velnovel.benchmarkboot.service.ITpchBenchmark;
import com.velnovel.benchmarkboot.service.MonitorService;
import com.velnovel.benchmarkboot.util.FileUtil;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.FutureTask;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TpchAccessor extends BenchmarkAccessor implements ITpchBenchmark {
    private static final Logger log = LoggerFactory.getLogger(TpchAccessor.class);

    private static final boolean NEED_GENERATE_DATA = false;

    @Resource
    private TpchRunRepository tpchRunRepository;

    @Resource
    private MonitorService monitorService;

    @Resource
    private TpchQuery tpchQuery;

    private FutureTask<Long> loadTpchTask = null;

    /**
     * Volatile because stop() writes it on a caller thread while the loader and query threads read
     * it between steps; each prepare and run resets it to false before starting its thread.
     */
    private volatile boolean stopped = false;

    /**
     * Server-side id of the connection running the current query, set in runQuery and cleared in
     * its finally; stop() uses it for "kill query", and null means nothing to kill.
     */
    private volatile Long connectionId = null;

    @Autowired
    public TpchAccessor(PathConfigConstant pathConfigConstant) {
        super(pathConfigConstant, pathConfigConstant.TPCH_CONF);
        this.workDir = pathConfigConstant.TPCH_HOME;
    }

    @Override
    protected void prepareBenchmark(BaseRunProperty property, RunningContext context)
            throws IOException, InterruptedException {
        // The cast fails with ClassCastException unless the caller passed a TpchPrepareProperty.
        TpchPrepareProperty tpchProperty = (TpchPrepareProperty) property;

        // create tables
        if (!tpchProperty.isSkipCreateTable()) {
            createTpchTables(tpchProperty);
        }

        // set parallelism
        configureLoad(tpchProperty.getParallelism());

        // save run info
        ILoggedBenchmarkRunInfo runInfo = context.getRunInfo();
        runInfo.setStatus(RunningStatus.RUNNING);
        saveRunInfo(runInfo);

        // start load benchmark data
        stopped = false;
        // Returns as soon as the loader thread starts, so prepareBenchmark never reports load
        // completion; the thread later saves COMPLETED or reports failure on the same run info.
        loadDataAsync(tpchProperty.getGb(), context.getLogQueue(), runInfo);
    }

    /**
     * Requires 5 GB of headroom beyond the data size: for gb = 100 the free space must be at least
     * 105 GB, otherwise a RuntimeException is thrown.
     */
    private void checkDiskSpace(int gb) {
        double freeSpace = monitorService.getFreeDiskSpaceInGb();
        if (freeSpace < (gb + 5)) {
            throw new RuntimeException("Disk free space not enough for " + gb + " GB");
        }
    }

    private void configureLoad(int parallelism) throws IOException, InterruptedException {
        // A negative parallelism leaves the loader configuration untouched; zero or more is passed
        // to the script as is.
        if (parallelism < 0) {
            return;
        }
        String command = String.format("bash configure_load.sh %d", parallelism);
        waitForProcessSuccess(pathConfigConstant.TPCH_HOME + "/tpch-data/", command);
    }

    /**
     * Uses the TPC-H mode from the shared BenchmarkContext and derives the partition count when
     * none is given: with 4 rows from "show storage", getDnCount returns 3 and partitions becomes
     * 3 * 32 = 96.
     */
    private void createTpchTables(TpchPrepareProperty tpchProperty) {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        CreateDbMode tpchMode = benchmarkDbInfo.getTpchMode();

        Integer partitions = tpchProperty.getPartitions();
        try (Connection conn = getTpchConnection();
             Statement stmt = conn.createStatement()) {
            if (null == partitions) {
                int dnCount = getDnCount(conn);
                partitions = dnCount * 32;
            }

            // DDLs run in DDL_LIST order on one statement; the first failure logs the SQL and
            // throws, so the tables after it are not created. That RuntimeException is not a
            // SQLException, so the outer catch does not log it again.
            for (TpchTableDdl ddl : TpchTableDdl.DDL_LIST) {
                String ddlSql = null;
                try {
                    ddlSql = ddl.getCreateTableDdl(tpchMode, partitions);
                    stmt.execute(ddlSql);
                } catch (SQLException e) {
                    log.error("Failed to exec: {}, \n{}", ddlSql, e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to create tpch tables, mode: {}, partitions: {}.\n{}", tpchMode, partitions, e.getMessage());
            throw new RuntimeException(e);
        }
        log.info("TPC-H create table successfully");
    }

    /**
     * Counts the rows of "show storage", rejects a total of 0 or 1, and returns the count minus
     * one: 3 rows give 2.
     */
    private int getDnCount(Connection conn) {
        try (
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("show storage")
        ) {
            int dnCount = 0;
            while (rs.next()) {
                ++dnCount;
            }
            if (dnCount <= 1) {
                throw new IllegalStateException("Illegal DN count: " + dnCount);
            }
            --dnCount;
            return dnCount;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadDataAsync(int gb, final Queue<String> logQueue,
                               final ILoggedBenchmarkRunInfo runInfo) {
        // A fresh thread per prepare; nothing here waits for it or prevents two loaders from
        // running at once.
        Thread t = new Thread(new LoadDataRunner(gb, logQueue, runInfo), "tpch-loader");
        t.start();
    }

    /**
     * Non-static inner class so it can read the outer stopped flag and pathConfigConstant and set
     * the outer status.
     */
    class LoadDataRunner implements Runnable {
        private static final String DBGEN_COMMAND_TEMPLATE = "bash ./generateTPCH.sh %d";
        private static final String CREATE_INDEX_COMMAND = "bash ./create_index.sh";
        private static final String ANALYZE_TABLE_COMMAND = "bash ./analyze_table.sh";
        private static final String BATCH_LOAD_COMMAND_TEMPLATE = "bash ./load_tpch.sh %d";

        private final int scaleFactor;
        private final String dbgenWorkDir;
        private final String ddlWorkDir;
        private final String batchLoadWorkDir;
        private final Queue<String> logQueue;
        private final ILoggedBenchmarkRunInfo runInfo;

        LoadDataRunner(int scaleFactor, Queue<String> logQueue, ILoggedBenchmarkRunInfo runInfo) {
            this.scaleFactor = scaleFactor;
            this.dbgenWorkDir =  pathConfigConstant.TPCH_HOME + "/tpch-data/datagen";
            this.ddlWorkDir = pathConfigConstant.TPCH_HOME + "/tpch-data/ddl";
            this.batchLoadWorkDir = pathConfigConstant.TOOLS_DIR;
            this.logQueue = logQueue;
            this.runInfo = runInfo;
        }

        @Override
        public void run() {
            try {
                // Elapsed time spans load, index and analyze together and is truncated to whole
                // seconds: 125,900 ms is saved as 125.
                long start = System.currentTimeMillis();
                loadData();
                createIndex();
                analyzeTables();
                long elapsedTime = System.currentTimeMillis() - start;

                runInfo.setTimeSec((int) (elapsedTime / 1000));
                runInfo.setStatus(RunningStatus.COMPLETED);
                saveRunInfo(runInfo);

                log.info("{} load data done", getBenchmarkName());
            } catch (Exception e) {
                log.error(e.getMessage());
                prepareTaskFailed(runInfo);
                throw new RuntimeException(e);
            } finally {
                // Runs on success and failure alike, so readers of the log queue always receive
                // the end mark and status returns to IDLE before afterPrepare is called.
                logQueue.offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                status = BenchmarkStatus.IDLE;
                afterPrepare();
            }
        }

        @Deprecated
        private void generateTextData() throws IOException, InterruptedException {
            boolean textDataGenerated = dataGenerated(scaleFactor);
            if (!textDataGenerated) {

                log.info("Generating SF{} text data...", scaleFactor);
                String dbgenCommand = String.format(DBGEN_COMMAND_TEMPLATE, scaleFactor);
                waitForProcessSuccess(dbgenWorkDir, dbgenCommand, logQueue, false);
            }
        }

        /**
         * Each step returns at once when stopped is set, so a stop between steps skips the
         * remaining scripts; output of the script goes to logQueue while it is awaited.
         */
        private void loadData() throws IOException, InterruptedException {
            if (stopped) {
                return;
            }
            log.info("Loading data using batch-tool...");
            logQueue.offer("Loading data using batch-tool...");
            // Passes the scale factor to load_tpch.sh, which runs from the tools directory rather
            // than the TPC-H home.
            String batchLoadCommand = String.format(BATCH_LOAD_COMMAND_TEMPLATE, scaleFactor);
            waitForProcessSuccess(batchLoadWorkDir, batchLoadCommand, logQueue, false);
        }

        /**
         * Runs only after loadData has returned, since the steps are called in sequence from
         * run().
         */
        private void createIndex() throws IOException, InterruptedException {
            if (stopped) {
                return;
            }
            log.info("Creating indexes...");
            logQueue.offer("Creating indexes...");
            waitForProcessSuccess(ddlWorkDir, CREATE_INDEX_COMMAND, logQueue, false);
        }

        /**
         * Last step of the load; run() computes elapsed time only after this returns.
         */
        private void analyzeTables() throws IOException, InterruptedException {
            if (stopped) {
                return;
            }
            log.info("Analyzing tables...");
            logQueue.offer("Analyzing tables...");
            waitForProcessSuccess(ddlWorkDir, ANALYZE_TABLE_COMMAND, logQueue, false);
        }
    }

    @Override
    protected String processLine(String line, RunningContext context) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected void runBenchmark(BaseRunProperty property, RunningContext context)
            throws IOException, InterruptedException {
        TpchProperty tpchProperty = (TpchProperty) property;
        TpchContext tpchContext = (TpchContext) context;
        final TpchQueryHintMap queryHintMap = tpchProperty.getQueryHintMap();

        stopped = false;
        // Drops what an earlier job left, e.g. its end mark, so /result-tpch streams this run.
        tpchContext.clearLogBuffer();
        Thread t = new Thread(() -> {
            try {
                runQueries(queryHintMap, tpchContext, tpchProperty.isAllQueries());
                taskCompleted(tpchContext);
            } catch (Exception e) {
                log.error(e.getMessage());
                taskFailed(context);
            } finally {
                tpchContext.getLogQueue().offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                status = BenchmarkStatus.IDLE;
            }
        }, getRunnerThreadName());
        t.start();
    }

    /**
     * Visits query ids from MIN_QUERY_ID to MAX_QUERY_ID in ascending order and runs an id when
     * allQueries is set or the hint map contains it. The stopped check comes before each id, so a
     * stop aborts the whole run with QueryFailedException rather than skipping one query.
     */
    private void runQueries(TpchQueryHintMap queryHintMap, TpchContext tpchContext, boolean allQueries) {
        TpchRunInfo runInfo = tpchContext.getRunInfo();
        runInfo.setStatus(RunningStatus.RUNNING);
        saveRunInfo(runInfo);

        List<TpchSingleQueryResult> resultList = new ArrayList<>();
        Queue<String> logQueue = tpchContext.getLogQueue();

        double total = 0.0;
        for (int queryId = TpchQuery.MIN_QUERY_ID; queryId <= TpchQuery.MAX_QUERY_ID; ++queryId) {
            if (stopped) {
                throw new QueryFailedException("TPC-H task is stopped");
            }

            if (allQueries || queryHintMap.containsId(queryId)) {
                String queryHint = queryHintMap.getHint(queryId);

                String msg = String.format("Start to run query-%d with hint: %s", queryId, queryHint);
                appendRunningMessage(logQueue, msg);
                double runSeconds = runQuery(queryId, queryHint);

                // The total keeps full precision and is rounded only when stored: 1.234 + 2.345
                // gives 3.579, saved as "3.58".
                total += runSeconds;
                msg = String.format("Query-%d cost %f seconds", queryId, runSeconds);
                appendRunningMessage(logQueue, msg);

                resultList.add(new TpchSingleQueryResult(queryId, String.format("%.2f", runSeconds)));

                // Saving after every query keeps the results of finished queries in the repository
                // if a later query fails or the run is stopped.
                updateQueryResult(runInfo, resultList, total);
            }
        }
    }

    private void appendRunningMessage(Queue<String> logQueue, String msg) {
        log.info(msg);
        logQueue.offer(msg);
    }

    /**
     * Opens a new connection per query and first reads CONNECTION_ID() on it so stop() can kill
     * this query; a failure of that lookup is ignored and leaves the query unkillable. Timing
     * covers executeQuery plus fetching the first row; the remaining rows are drained afterwards
     * and excluded from the time.
     */
    private double runQuery(int queryId, String queryHint) {
        String sql = tpchQuery.getSqlWithHint(queryId, queryHint);
        ResultSet rs = null;
        try (Connection conn = getTpchConnection();
             Statement stmt = JdbcUtil.createStreamingStatement(conn)
        ) {
            try {
                rs = stmt.executeQuery("select CONNECTION_ID()");
                if (rs.next()) {
                    connectionId = rs.getLong(1);
                }
            } catch (Exception ignored) {
            } finally {
                JdbcUtil.close(rs);
            }

            long startTime = System.nanoTime();
            rs = stmt.executeQuery(sql);
            boolean hasNext = rs.next();
            long endTime = System.nanoTime();

            if (hasNext) {
                while (rs.next()) {
                }
            }
            // Nanoseconds to seconds: 2,500,000,000 ns returns 2.5.
            return (endTime - startTime) / 1e9;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new QueryFailedException(e);
        } finally {
            connectionId = null;
            JdbcUtil.close(rs);
        }
    }

    /**
     * Re-serialises the whole list each time, so the stored result always holds every query
     * finished so far, not only the latest.
     */
    private void updateQueryResult(TpchRunInfo runInfo, List<TpchSingleQueryResult> resultList, double total) {
        String resultJson = JSON.toJSONString(resultList);
        runInfo.setResult(resultJson);
        runInfo.setTotal(String.format("%.2f", total));
        runInfo.setStatus(RunningStatus.RUNNING);
        saveRunInfo(runInfo);
    }

    /**
     * Each call opens a new connection to the TPC-H database named in the shared BenchmarkContext;
     * callers close it with try-with-resources.
     */
    private Connection getTpchConnection() throws SQLException {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        return JdbcUtil.getDbConnection(benchmarkDbInfo, benchmarkDbInfo.getTpchDbName());
    }

    @Override
    public BenchmarkStatus getStatus() {
        return status;
    }

    @Override
    public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo) {
        // Only TpchRunInfo can be saved; any other ILoggedBenchmarkRunInfo causes a
        // ClassCastException.
        tpchRunRepository.save((TpchRunInfo) runInfo);
    }

    @Override
    protected void updateFileInner(BenchmarkDbInfo dbInfo) throws Exception {
        if (StringUtils.isBlank(dbInfo.getTpchDbName())) {
            log.info("Skip updating {} config file", getBenchmarkName());
            return;
        }
        try (FileWriter fw = new FileWriter(configFile)) {
            fw.write(String.format("host=%s%n", dbInfo.getHost()));
            fw.write(String.format("port=%s%n", dbInfo.getPort()));
            fw.write(String.format("user=%s%n", dbInfo.getUser()));
            fw.write(String.format("password=%s%n", dbInfo.fetchPasswordPlainText()));
            fw.write(String.format("db=%s%n", dbInfo.getTpchDbName()));
            if (dbInfo.isLoadBalance()) {
                fw.write(String.format("loadBalance=%s%n", dbInfo.getLoadBalanceAddr()));
            }
        }
        log.info("{} is written", configFile.getAbsolutePath());
    }

    @Override
    public void stop() {
        // The flag is set before the kill so that the query loop and load steps see it by the time
        // the killed query raises its error.
        stopped = true;
        super.stop();
        if (null != connectionId) {
            try (Connection conn = getTpchConnection();
                 Statement stmt = conn.createStatement()) {
                String sql = String.format("kill query %d", connectionId);
                stmt.execute(sql);
                log.info("Executed: {}", sql);
            } catch (SQLException e) {
                log.error(e.getMessage());
            }
        }
    }

    @Override
    protected void offerQpsResult(
            Queue<QpsDataRecord> realtimeQpsQueue, String line, QpsLineProcessor qpsProcessor) {
        // TPC-H reports per-query timings rather than realtime QPS, so this hook always throws.
        throw new UnsupportedOperationException("TPC-H does not support realtime result");
    }

    @Override
    public CreateDbMode getDbMode(BenchmarkDbInfo benchmarkDbInfo) {
        return benchmarkDbInfo.getTpchMode();
    }

    @Override
    protected String getBenchmarkName() {
        return ServerConstants.TPCH_NAME;
    }

    @Deprecated
    private boolean dataGenerated(int scaleFactor) {
        File textDataDir = new File(pathConfigConstant.DATA_DIR +
                String.format("/tpch/SF%d", scaleFactor));
        if (!textDataDir.exists() || !textDataDir.isDirectory()) {
            return false;
        }
        if (FileUtil.getDirectorySize(textDataDir) < scaleFactor * 0.95) { // 5% lesser is acceptable
            return false;
        }
        log.info("TPC-H scale[{}] existed", scaleFactor);
        return true;
    }
}
