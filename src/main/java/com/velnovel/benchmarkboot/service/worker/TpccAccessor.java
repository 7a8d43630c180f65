/*
 * Drives TPC-C. It builds the TPC-C config file from a template plus the target database settings,
 * runs the load and benchmark shell scripts from the TPC-C home directory, and reads results back.
 * prepareBenchmark and runBenchmark both first run a configure script through
 * waitForProcessSuccess, then mark the run RUNNING in the repository and start the long-running
 * script. processLine pulls the tpmC figure from the output and saves it on the TpccRunInfo, and
 * offerQpsResult feeds non-blank lines through the processor to the realtime queue. stop runs a
 * kill script, and processTrxRt gathers the output of a response-time script.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.TpccRunInfo;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.QpsLineProcessor;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.TpccContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TpccPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpccProperty;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.repo.TpccRunRepository;
import com.velnovel.benchmarkboot.service.ITpccBenchmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.Scanner;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TPC-C accessor
 */
@Component
public class TpccAccessor extends BenchmarkAccessor implements ITpccBenchmark {
    private static final Logger log = LoggerFactory.getLogger(TpccAccessor.class);

    @Resource
    private TpccRunRepository tpccRunRepository;

    /**
     * Template the config file is copied from. The constructor throws if it is missing or not a
     * regular file.
     */
    private final File tpccOriginConf;

    /**
     * The three template keys that must be rewritten: index is the slot in modifiedOptions, and
     * start is the prefix a template line is matched on.
     */
    @AllArgsConstructor
    private enum ConfOption {
        CONN(0, "conn="),
        USER(1, "user="),
        PASSWORD(2, "password=");

        final int index;
        final String start;

        /**
         * Maps a modifiedOptions slot back to its option for the error message. Any index other
         * than 0, 1 or 2 throws.
         */
        private static ConfOption getFromIndex(int index) {
            switch (index) {
                case 0: return CONN;
                case 1: return USER;
                case 2: return PASSWORD;
                default: throw new RuntimeException("failed to get TpccConfigAccessor.ConfOption, index: " + index);
            }
        }
    }

    /**
     * Per-instance flags set while copying the template and reset in updateFileInner's finally
     * block, so each call starts with all three false.
     */
    private final boolean[] modifiedOptions = new boolean[]{false, false, false};

    /** marker of the tpmC value, searched from index 50 of a line */
    private static final String MATCH_TPMC_STR = "(NewOrders) = ";

    @Autowired
    public TpccAccessor(PathConfigConstant pathConfigConstant) {
        super(pathConfigConstant, pathConfigConstant.TPCC_CONF);
        this.tpccOriginConf = new File(pathConfigConstant.TPCC_ORIGIN_CONF);
        if (!tpccOriginConf.exists() || !tpccOriginConf.isFile()) {
            throw new IllegalArgumentException("Cannot access " + tpccOriginConf);
        }
        this.workDir = pathConfigConstant.TPCC_HOME;
    }

    @Override
    public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo) {
        tpccRunRepository.save((TpccRunInfo) runInfo);
    }

    @Override
    protected void prepareBenchmark(BaseRunProperty property, RunningContext context) throws IOException, InterruptedException {
        // The mode is read from the BenchmarkContext singleton, not from the context argument, and
        // is passed by its enum name.
        CreateDbMode tpccMode = BenchmarkContext.getInstance().getBenchmarkDbInfo().getTpccMode();
        String dbMode = tpccMode.name();

        TpccPrepareProperty tpccProperty = (TpccPrepareProperty) property;
        String command = String.format("bash configure_load.sh %s %d %d %s %d", configFile.getAbsolutePath(),
            tpccProperty.getWarehouses(), tpccProperty.getThreads(), dbMode, tpccProperty.getPartitions());

        // The optional range is appended positionally, and an end warehouse is only added when a
        // start is present, so an end alone is ignored. Example: 10 warehouses, 4 threads, 1
        // partition and start 1 give 'bash configure_load.sh <conf> 10 4 <MODE> 1 1'.
        if (tpccProperty.getStartWarehouse() != null) {
            command += (" " + tpccProperty.getStartWarehouse());
            if (tpccProperty.getEndWarehouse() != null) {
                command += (" " + tpccProperty.getEndWarehouse());
            }
        }

        waitForProcessSuccess(command);

        // The run record is marked RUNNING only after waitForProcessSuccess returns without
        // throwing.
        ILoggedBenchmarkRunInfo runInfo = context.getRunInfo();
        runInfo.setStatus(RunningStatus.RUNNING);
        saveRunInfo(runInfo);

        startLoadDataProcess(context, ServerConstants.DEFAULT_SHELL, "./runDatabaseBuild.sh", configFile.getAbsolutePath());

        Thread.sleep(500);
        // A load process that exited with code 0 within the first 500 ms is taken as success. Only
        // a non-zero exit logs stderr and fails the step.
        if (!(this.process.isAlive()) && process.exitValue() != 0) {
            if (this.process.exitValue() != 0) {
                StringBuilder errors = new StringBuilder();
                try (Scanner sc = new Scanner(this.process.getErrorStream())) {
                    while (sc.hasNextLine()) {
                        errors.append(sc.nextLine()).append("\n");
                    }
                }
                log.error(errors.toString());
            }
            throw new IllegalStateException("Prepare TPC-C failed, please check the log");
        }
    }

    @Override
    protected String processLine(final String line, final RunningContext context) {
        int len = line.length();
        // Only lines of 50 or more characters are examined. Lines starting with '[' and lines with
        // 'm' at index 14 pass through, and the length test comes first so charAt(14) stays in
        // range.
        if (len < 50 || line.charAt(0) == '[' || line.charAt(14) == 'm') {
            return line;
        }

        int idx = line.indexOf(MATCH_TPMC_STR, 50);
        if (idx == -1) {
            return line;
        }
        idx += MATCH_TPMC_STR.length();

        // Everything after the marker becomes tpmC, so a line with '(NewOrders) = 12345.67' past
        // index 50 stores 12345.67. Any text after the number would be kept too.
        String tpmC = line.substring(idx);

        TpccRunInfo runInfo = ((TpccContext) context).getRunInfo();
        runInfo.setTpmC(tpmC);
        tpccRunRepository.save(runInfo);

        log.debug("Saving TPC-C tpmC NewOrders: {}", tpmC);

        return line;
    }

    @Override
    protected void runBenchmark(BaseRunProperty property, RunningContext context)
        throws IOException, InterruptedException {
        // Refuses to start while the previous process is still alive.
        if (this.process != null && this.process.isAlive()) {
            throw new IllegalStateException("TPC-C is still running");
        }

        // non-null check and create logFile
        initLogFile();

        TpccContext tpccContext = (TpccContext) context;
        TpccRunInfo runInfo = tpccContext.getRunInfo();
        TpccProperty tpccProperty = (TpccProperty) property;

        // If stored procedure is used, need to exec the command to create procedures on DB.
        if (tpccProperty.isUseStoredProcedure()) {
            // Procedures are created before configure_run.sh. A RuntimeException from this step is
            // logged and replaced by one with a fixed message, so in that case the record is not
            // marked RUNNING.
            try {
                String command = "bash runProcedureBuild.sh " + this.configFile.getAbsolutePath();
                waitForProcessSuccess(command);
                log.info("Create procedures successfully");
            } catch (RuntimeException e) {
                log.error(e.getMessage());
                throw new RuntimeException("Failed to create procedures");
            }
        }

        // Arguments are positional: conf path, warehouses, threads, minutes, the two remote
        // percentages, the run id (or -1 when isSaveTrxRt is false), and 1 or 0 for stored
        // procedures.
        String command = String.format("bash configure_run.sh %s %d %d %d %d %d %d %d",
            configFile.getAbsolutePath(),
            tpccProperty.getWarehouses(), tpccProperty.getThreads(),
            tpccProperty.getTimeMins(), tpccProperty.getNewOrderRemotePercent(),
            tpccProperty.getPaymentRemotePercent(), tpccProperty.isSaveTrxRt() ? runInfo.getId() : -1,
            tpccProperty.isUseStoredProcedure() ? 1 : 0);

        waitForProcessSuccess(command);

        runInfo.setStatus(RunningStatus.RUNNING);
        runInfo.setLogFilePath(logFile.getAbsolutePath());
        tpccRunRepository.save(runInfo);
        // Unlike prepareBenchmark, no liveness check follows the start; output handling begins
        // right away.
        startProcess(ServerConstants.DEFAULT_SHELL, "./runBenchmark.sh", this.configFile.getAbsolutePath());

        saveOutputToFile(context);
    }

    @Override
    protected void updateFileInner(BenchmarkDbInfo dbInfo) throws Exception {
        // Without a TPC-C database name, the existing config file is kept.
        if (StringUtils.isBlank(dbInfo.getTpccDbName())) {
            log.info("Skip updating {} config file", getBenchmarkName());
            return;
        }

        // conn part: use template
        // other part: copy original file
        try (FileWriter fw = new FileWriter(configFile);
            BufferedReader originConfReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(tpccOriginConf)))) {

            // Each template line is copied in order, except conn=, user= and password= lines,
            // which are replaced. A conn= line keeps whatever follows its '?' as JDBC parameters.
            String line = null;
            while ((line = originConfReader.readLine()) != null) {
                if (line.startsWith(ConfOption.CONN.start)) {
                    int jdbcParamIndex = line.indexOf('?');
                    if (jdbcParamIndex == -1) {
                        fw.write(getJdbcUrl(dbInfo, null));
                    } else {
                        String jdbcParam = line.substring(jdbcParamIndex + 1);
                        fw.write(getJdbcUrl(dbInfo, jdbcParam));
                    }
                    modifiedOptions[ConfOption.CONN.index] = true;
                } else if (line.startsWith(ConfOption.USER.start)) {
                    fw.write(String.format("user=%s%n", dbInfo.getUser()));
                    modifiedOptions[ConfOption.USER.index] = true;
                } else if (line.startsWith(ConfOption.PASSWORD.start)) {
                    fw.write(String.format("password=%s%n", dbInfo.fetchPasswordPlainText()));
                    modifiedOptions[ConfOption.PASSWORD.index] = true;
                } else {
                    // resultDirectory lines are copied with a leading '//'.
                    if (line.startsWith("resultDirectory")) {
                        fw.write("//");
                    }
                    fw.write(String.format("%s%n", line));
                }
            }

            // A template lacking any of the three keys throws after the loop. By then configFile
            // has already been overwritten with the lines copied so far.
            for (int i = 0; i < modifiedOptions.length; ++i) {
                if (!modifiedOptions[i]) {
                    throw new IllegalArgumentException("TPCC origin config require arg: " + ConfOption.getFromIndex(i).name());
                }
            }
        } finally {
            // The flags are reset even on failure so a later call does not see stale values. The
            // 'is written' log also runs when writing failed.
            Arrays.fill(modifiedOptions, false);
            log.info("{} is written", configFile.getAbsolutePath());
        }
    }

    private String getJdbcUrl(BenchmarkDbInfo dbInfo, String jdbcParam) {
        if (StringUtils.isBlank(jdbcParam)) {
            if (dbInfo.isLoadBalance()) {
                return String.format("conn=jdbc:mysql:loadbalance://%s/%s%n", dbInfo.getLoadBalanceAddr(),
                    dbInfo.getTpccDbName());
            } else {
                return String.format("conn=jdbc:mysql://%s:%d/%s%n", dbInfo.getHost(), dbInfo.getPort(),
                    dbInfo.getTpccDbName());
            }
        } else {
            if (dbInfo.isLoadBalance()) {
                return String.format("conn=jdbc:mysql:loadbalance://%s/%s?%s%n", dbInfo.getLoadBalanceAddr(),
                    dbInfo.getTpccDbName(), jdbcParam);
            } else {
                return String.format("conn=jdbc:mysql://%s:%d/%s?%s%n", dbInfo.getHost(), dbInfo.getPort(),
                    dbInfo.getTpccDbName(), jdbcParam);
            }
        }
    }

    @Override
    public void stop() {
        // Stops TPC-C by running the kill script as a new process, and rethrows checked failures
        // unchecked.
        String command = "bash kill_tpcc.sh";
        try {
            newProcess(command);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void offerQpsResult(Queue<QpsDataRecord> realtimeQpsQueue, String line, QpsLineProcessor qpsProcessor) {
        // Blank lines and null results from the processor are not queued.
        QpsDataRecord qps = parseQps(qpsProcessor, line);
        if (qps != null) {
            realtimeQpsQueue.offer(qps);
        }
    }

    private QpsDataRecord parseQps(QpsLineProcessor tpmcProcessor, String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        return tpmcProcessor.processLine(line);
    }

    @Override
    public CreateDbMode getDbMode(BenchmarkDbInfo benchmarkDbInfo) {
        return benchmarkDbInfo.getTpccMode();
    }

    @Override
    protected String getBenchmarkName() {
        return ServerConstants.TPCC_NAME;
    }

    public void processTrxRt(File myResultDir, MultiLineMessageBuilder result) {
        // Runs process_rt.sh on the given result directory from workDir, and rethrows I/O and
        // interrupt failures unchecked.
        String command = String.format("bash process_rt.sh %s", myResultDir.getAbsolutePath());
        Queue<String> msgQueue = new ArrayDeque<>(16);
        try {
            waitForProcessSuccess(this.workDir, command, msgQueue, false);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Collected script output lines are appended to result in the order they were queued,
        // which empties msgQueue.
        while (!msgQueue.isEmpty()) {
            result.appendLine(msgQueue.poll());
        }
    }
}
