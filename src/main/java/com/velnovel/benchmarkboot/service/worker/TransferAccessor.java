/*
 * Drives the transfer workload as an external shell command in two phases. Preparing writes a TOML
 * prepare config (DSN, row count, initial balance, table suffix), launches the prepare command,
 * and fails if the process has already exited with a nonzero code after half a second. Running
 * writes a second TOML config with an enabled/threads pair for each workload section, starts the
 * run command, and schedules a Timer that calls stop() after the configured seconds. Both phases
 * share the inherited process field and the single timer field. Saving run history and parsing
 * realtime QPS lines are not supported and throw.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.exception.HistoryNotSupportException;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.QpsLineProcessor;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TransferPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TransferProperty;
import com.velnovel.benchmarkboot.service.ITransferBenchmark;
import com.velnovel.benchmarkboot.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransferAccessor extends BenchmarkAccessor implements ITransferBenchmark {
    private static final Logger log = LoggerFactory.getLogger(TransferAccessor.class);
    /**
     * The prepare phase gets its own config file under TRANSFER_HOME; the run phase writes to the
     * inherited configFile instead.
     */
    private final File transferPrepareConf;

    @Autowired
    public TransferAccessor(PathConfigConstant pathConfigConstant) {
        super(pathConfigConstant, pathConfigConstant.TRANSFER_CONF);
        this.transferPrepareConf = new File(pathConfigConstant.TRANSFER_HOME + "/config_prepare.toml");
        // Assigned after the super constructor returns, so this value replaces whatever the parent
        // set.
        this.workDir = pathConfigConstant.TRANSFER_HOME;
    }

    @Override
    public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo) {
        // Run history is not kept for this benchmark, so every call fails with
        // HistoryNotSupportException.
        throw new HistoryNotSupportException();
    }

    @Override
    protected void prepareBenchmark(BaseRunProperty property, RunningContext context) throws IOException, InterruptedException {
        // Callers must pass a TransferPrepareProperty; any other BaseRunProperty fails here with a
        // ClassCastException.
        TransferPrepareProperty transferPrepareProperty = (TransferPrepareProperty) property;
        // Write config
        writePrepareConfig(transferPrepareProperty);

        // Load data. Cancelling an earlier run's stop timer keeps it from stopping the load.
        scheduleStopTask(0);
        // The command runs through the shell with -c, so the whole string is parsed by the shell,
        // and the absolute config path does not depend on the working directory.
        startLoadDataProcess(context, ServerConstants.DEFAULT_SHELL, "-c", "transfer prepare -config=" + transferPrepareConf.getAbsolutePath());

        // Check load data result
        Thread.sleep(500);
        // Only an early failure is caught: a process still alive after 500 ms, or one that exited
        // with 0, passes. isAlive is checked first because exitValue throws
        // IllegalThreadStateException on a running process.
        if (!process.isAlive() && process.exitValue() != 0) {
            if (process.exitValue() != 0) {
                StringBuilder errors = new StringBuilder();
                // The process has exited, so reading stderr until EOF cannot block on further
                // output.
                try (Scanner sc = new Scanner(process.getErrorStream())) {
                    while (sc.hasNextLine()) {
                        errors.append(sc.nextLine()).append("\n");
                    }
                }
                log.error(errors.toString());
            }
            // Thrown for any nonzero exit, even when stderr was empty; the details only reach the
            // log.
            throw new IllegalStateException("Prepare Transfer failed, please check the log");
        }
    }

    /**
     * FileWriter truncates, so each call replaces the prepare config. For user u, password p, host
     * h, port 3306 and database d, the DSN is u:p@tcp(h:3306)/d, with the password in plain text.
     */
    private void writePrepareConfig(TransferPrepareProperty prepareProperty) {
        try (FileWriter fw = new FileWriter(transferPrepareConf);
             BufferedWriter bw = new BufferedWriter(fw)) {
            BenchmarkDbInfo dbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            String datasource = String.format(
                    "%s:%s@tcp(%s:%d)/%s",
                    dbInfo.getUser(),
                    dbInfo.fetchPasswordPlainText(),
                    dbInfo.getHost(),
                    dbInfo.getPort(),
                    getBenchmarkDbName()
            );
            FileUtil.writeLine(bw, String.format("dsn = '%s'", datasource));
            FileUtil.writeLine(bw, String.format("row_count = %d", prepareProperty.getTableSize()));
            FileUtil.writeLine(bw, String.format("initial_balance = %d", prepareProperty.getBalance()));
            // The table options are placed verbatim inside single quotes.
            FileUtil.writeLine(bw, String.format("create_table_suffix = '%s'", prepareProperty.getCreateTableOptions()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String processLine(String line, RunningContext context) {
        // Returns null for every line; this class does no per-line transformation of transfer
        // output.
        return null;
    }

    @Override
    protected void runBenchmark(BaseRunProperty property, RunningContext context) throws IOException, InterruptedException {
        // process is shared with the prepare phase, so a load that is still running also blocks a
        // new run.
        if (process != null && process.isAlive()) {
            throw new IllegalStateException("Transfer is still running");
        }
        TransferProperty transferProperty = (TransferProperty) property;
        // Write config
        writeRunConfig(transferProperty);

        // The run command reads the config written just above, so writeRunConfig must finish
        // before this starts.
        startProcess(ServerConstants.DEFAULT_SHELL, "-c", "transfer run -config=" + configFile.getAbsolutePath());
        // Scheduled after the start, so the limit counts from launch; a time of zero or less
        // leaves the run without a limit.
        scheduleStopTask(transferProperty.getTime());
        saveOutputToFile(context);
    }

    /**
     * Holds the pending stop for whichever phase scheduled it last; scheduleStopTask replaces it
     * on each call.
     */
    private Timer timer;

    /**
     * A value of zero or less means no time limit. Otherwise the process is stopped after seconds
     * * 1000 ms, for example 300 gives 300000 ms. Each call cancels the timer of the previous run
     * and creates its own Timer thread.
     */
    private void scheduleStopTask(final int seconds) {
        // Cancelled before the seconds check, so a call with 0 still clears a pending stop, which
        // is what prepareBenchmark relies on.
        if (timer != null) timer.cancel();
        if (seconds <= 0) return;
        // A fresh Timer is needed because a cancelled java.util.Timer cannot accept new tasks.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the thread that started the benchmark.
                TransferAccessor.this.stop();
                log.info("Successfully stopped {} after {} seconds", getBenchmarkName(), seconds);
            }
        };
        timer.schedule(task, TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * Writes the top-level keys, then six sections, each opened by a header line and given an
     * enabled/threads pair. The replica sections reuse the primary DSN as replica_dsn and carry a
     * fixed read hint.
     */
    private void writeRunConfig(TransferProperty transferProperty) {
        try (FileWriter fw = new FileWriter(configFile);
             BufferedWriter bw = new BufferedWriter(fw)) {
            BenchmarkDbInfo dbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            String datasource = String.format(
                    "%s:%s@tcp(%s:%d)/%s",
                    dbInfo.getUser(),
                    dbInfo.fetchPasswordPlainText(),
                    dbInfo.getHost(),
                    dbInfo.getPort(),
                    getBenchmarkDbName()
            );
            FileUtil.writeLine(bw, String.format("dsn = '%s'", datasource));
            FileUtil.writeLine(bw, String.format("row_count = %d", transferProperty.getTableSize()));
            FileUtil.writeLine(bw, String.format("initial_balance = %d", transferProperty.getBalance()));
            FileUtil.writeLine(bw, "replica_strong_consistency = true");

            //[transfer_simple]
            FileUtil.writeLine(bw, "[transfer_simple]");
            writeEnableAndThreads(bw, transferProperty.getSimpleThreads());

            //[check_balance]
            FileUtil.writeLine(bw, "[check_balance]");
            writeEnableAndThreads(bw, transferProperty.getCheckBalanceThreads());

            //[replica_read]
            FileUtil.writeLine(bw, "[replica_read]");
            writeEnableAndThreads(bw, transferProperty.getReplicaThreads());
            FileUtil.writeLine(bw, "replica_read_hint = '/*+TDDL:SLAVE()*/'");
            FileUtil.writeLine(bw, String.format("replica_dsn = '%s'", datasource));
            FileUtil.writeLine(bw, "session_var = ''");

            //[replica_session_hint]
            FileUtil.writeLine(bw, "[replica_session_hint]");
            writeEnableAndThreads(bw, transferProperty.getReplicaSessionHintThreads());
            FileUtil.writeLine(bw, "replica_read_hint = '/*+TDDL:SLAVE()*/'");
            FileUtil.writeLine(bw, String.format("replica_dsn = '%s'", datasource));
            FileUtil.writeLine(bw, "session_var = ''");

            //[flashback_query]
            FileUtil.writeLine(bw, "[flashback_query]");
            writeEnableAndThreads(bw, transferProperty.getFlashbackThreads());
            // The flashback window is fixed at 10 to 20 seconds and is not taken from the
            // property.
            FileUtil.writeLine(bw, "min_seconds = 10");
            FileUtil.writeLine(bw, "max_seconds = 20");

            //[replica_flashback_query]
            FileUtil.writeLine(bw, "[replica_flashback_query]");
            writeEnableAndThreads(bw, transferProperty.getReplicaFlashbackThreads());
            FileUtil.writeLine(bw, "min_seconds = 10");
            FileUtil.writeLine(bw, "max_seconds = 20");
            FileUtil.writeLine(bw, "replica_read_hint = '/*+TDDL:SLAVE()*/'");
            FileUtil.writeLine(bw, String.format("replica_dsn = '%s'", datasource));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A positive count enables the section with that many threads; zero or a negative count
     * disables it, for example -3 writes enabled = false and threads = 0.
     */
    private void writeEnableAndThreads(BufferedWriter bw, int threads) throws IOException {
        if (threads > 0) {
            FileUtil.writeLine(bw, "enabled = true");
            FileUtil.writeLine(bw, String.format("threads = %d", threads));
        } else {
            FileUtil.writeLine(bw, "enabled = false");
            FileUtil.writeLine(bw, "threads = 0");
        }
    }

    @Override
    protected void updateFileInner(BenchmarkDbInfo dbInfo) throws Exception {
        // Nothing is rewritten when the database info changes; the configs are regenerated at each
        // prepare and run.
        log.info("No need to update {} config file", getBenchmarkName());
    }

    @Override
    protected void offerQpsResult(Queue<QpsDataRecord> realtimeQpsQueue,
                                  String line, QpsLineProcessor qpsProcessor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CreateDbMode getDbMode(BenchmarkDbInfo benchmarkDbInfo) {
        // The mode comes from the transfer-specific setting stored on the database info.
        return benchmarkDbInfo.getTransferMode();
    }

    @Override
    protected String getBenchmarkName() {
        return ServerConstants.TRANSFER_NAME;
    }
}
