/*
 * Drives sysbench as a Spring component. It writes the sysbench option file from the target
 * database settings, launches the prepare and run commands through a shell, and reads the run's
 * output back. runBenchmark and prepareBenchmark each mark the run RUNNING in the repository
 * before starting the process, then check 500 ms later that it has not failed at start.
 * processLine takes the final transaction, query and average latency figures from the summary
 * lines and saves them on the same SysbenchRunInfo, while offerQpsResult turns each non-blank line
 * into a QPS record for the realtime queue. The process, log file, config file and work directory
 * are inherited fields shared by these calls.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;
import com.velnovel.benchmarkboot.model.LoadBalanceAddr;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.QpsLineProcessor;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.SysbenchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.SysbenchProperty;
import com.velnovel.benchmarkboot.repo.SysbenchRunRepository;
import com.velnovel.benchmarkboot.service.ISysbenchBenchmark;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;
import java.util.Scanner;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SysbenchAccessor extends BenchmarkAccessor implements ISysbenchBenchmark {

    private static final Logger log = LoggerFactory.getLogger(SysbenchAccessor.class);

    @Resource
    private SysbenchRunRepository sysbenchRunRepository;

    /**
     * Passes the sysbench config path to the parent and points workDir at the sysbench home, so
     * shell commands run from there.
     */
    @Autowired
    public SysbenchAccessor(PathConfigConstant pathConfigConstant) {
        super(pathConfigConstant, pathConfigConstant.SYSBENCH_CONF);
        this.workDir = pathConfigConstant.SYSBENCH_HOME;
    }

    @Override
    protected void runBenchmark(BaseRunProperty runProperty, RunningContext context)
        throws IOException, InterruptedException {
        // Only one process per accessor: starting a run while the previous one is alive throws
        // before this.process is replaced.
        if (this.process != null && this.process.isAlive()) {
            throw new IllegalStateException("Sysbench is still running");
        }

        // non-null check and create logFile
        initLogFile();

        // The casts assume the caller pairs this accessor with a SysbenchProperty and a
        // SysbenchContext; any other type fails with ClassCastException.
        SysbenchProperty sysbenchProp = (SysbenchProperty) runProperty;
        runSysbench(sysbenchProp, (SysbenchContext) context);
    }

    private void runSysbench(SysbenchProperty sysbenchProp,
                               SysbenchContext sysbenchContext)
        throws IOException, InterruptedException {
        String command = sysbenchProp.getBuiltCommand();
        log.info(command);

        // The run info is filled and saved before the process starts, so the stored record already
        // shows RUNNING and the log path while output is still being read.
        SysbenchRunInfo runInfo = sysbenchContext.getRunInfo();
        runInfo.setLogFilePath(logFile.getAbsolutePath());
        runInfo.setCommand(command);
        runInfo.setTime(sysbenchProp.getTime());
        runInfo.setStatus(RunningStatus.RUNNING);

        saveRunInfo(runInfo);

        startProcessWithShell(command);

        // Output handling starts before the liveness check. A process that is no longer alive 500
        // ms later is reported as failed, whatever its exit code, so any run shorter than that
        // ends in this exception.
        saveOutputToFile(sysbenchContext);
        Thread.sleep(500);
        if (!(this.process.isAlive())) {
            throw new IllegalStateException("Run sysbench failed, please check the log");
        }
    }

    /**
     * Every update of the run record goes through this save, including the status set here and in
     * prepareBenchmark and each summary figure parsed in processLine.
     */
    @Override
    public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo) {
        sysbenchRunRepository.save((SysbenchRunInfo) runInfo);
    }

    @Override
    protected void prepareBenchmark(BaseRunProperty property, RunningContext context) throws IOException, InterruptedException {
        SysbenchPrepareProperty prepareProperty = (SysbenchPrepareProperty) property;

        String command = prepareProperty.getBuiltCommand();
        log.info(command);

        // Unlike runBenchmark, no log file is initialised here, and the run info only gets its
        // status before the load process starts.
        ILoggedBenchmarkRunInfo runInfo = context.getRunInfo();
        runInfo.setStatus(RunningStatus.RUNNING);

        saveRunInfo(runInfo);

        startLoadDataProcessWithShell(context, command);

        Thread.sleep(500);
        // Here a process that has already exited with code 0 counts as success. Only a non-zero
        // exit within 500 ms reads its stderr into the error log and fails the prepare step.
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
            throw new IllegalStateException("Prepare sysbench failed, please check the log");
        }
    }

    /**
     * Blank lines are dropped, and a null from the processor is not queued either.
     */
    @Override
    protected void offerQpsResult(Queue<QpsDataRecord> realtimeQpsQueue, String line, QpsLineProcessor qpsProcessor) {
        QpsDataRecord qps = parseQps(qpsProcessor, line);
        if (qps != null) {
            realtimeQpsQueue.offer(qps);
        }
    }

    private QpsDataRecord parseQps(QpsLineProcessor qpsProcessor, String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        return qpsProcessor.processLine(line);
    }

    @Override
    public CreateDbMode getDbMode(BenchmarkDbInfo benchmarkDbInfo) {
        return benchmarkDbInfo.getSysbenchMode();
    }

    @Override
    protected String processLine(final String line, final RunningContext context) {
        // After benchmark, it will print 3 kinds of metrics.
        // we want to get "total transactions" and "total queries" and "avg latency"
        int len = line.length();
        // Only lines longer than four characters that start with a space character are examined.
        // Every line, parsed or not, is returned unchanged.
        if (len > "avg:".length() && Character.isSpaceChar(line.charAt(0))) {
            int idx = 0;
            for (; idx < len; ++idx) {
                if (!Character.isSpaceChar(line.charAt(idx))) {
                    break;
                }
            }
            // At least four characters must remain from the first non-space one, so the
            // three-character lookahead below stays inside the line.
            if (idx >= len - 3) {
                return line;
            }
            // Keeps only lines whose text starts with 'a' or that end in ')'. This covers the avg
            // line and the transactions and queries lines, which end with a per-second figure in
            // parentheses.
            if (!(line.charAt(idx) == 'a' || line.charAt(len - 1) == ')')) {
                return line;
            }

            // The builder is local, so each call starts empty. A single line sets at most one of
            // tps, qps or latency and saves the record at once.
            StringBuilder stringBuilder = new StringBuilder(10);
            SysbenchRunInfo runInfo = ((SysbenchContext) context).getRunInfo();

            char ch1 = line.charAt(idx);
            char ch2 = line.charAt(idx + 1);
            char ch3 = line.charAt(idx + 2);
            // Example: '    transactions:   4720417 (78673.56 per sec.)' skips to the '(' and
            // copies up to the next space, so tps becomes 78673.56. The total before the
            // parenthesis is not kept.
            if (idx < len - "transactions:".length() && ch1 == 't' && ch2 == 'r' && ch3 == 'a') {
                for (; idx < len; ++idx) {
                    if (line.charAt(idx) == '(') {
                        break;
                    }
                }
                // With no '(' there is no per-second value, so the line passes through without
                // touching the run info.
                if (idx == len) {
                    return line;
                }
                ++idx;
                for (; idx < len; ++idx) {
                    if (line.charAt(idx) == ' ') {
                        break;
                    }
                    stringBuilder.append(line.charAt(idx));
                }

                String tps = stringBuilder.toString();
                runInfo.setTps(tps);
                saveRunInfo(runInfo);
                log.debug("Saving sysbench tps {}", tps);
            } else if (idx < len - "queries:".length() && ch1 == 'q' && ch2 == 'u' && ch3 == 'e') {
                // Same scan for queries: '    queries:   37763336 (629381.27 per sec.)' stores qps
                // 629381.27.
                for (; idx < len; ++idx) {
                    if (line.charAt(idx) == '(') {
                        break;
                    }
                }
                if (idx == len) {
                    return line;
                }
                ++idx;
                for (; idx < len; ++idx) {
                    if (line.charAt(idx) == ' ') {
                        break;
                    }
                    stringBuilder.append(line.charAt(idx));
                }

                String qps = stringBuilder.toString();
                runInfo.setQps(qps);
                saveRunInfo(runInfo);
                log.debug("Saving sysbench qps: {}", qps);
            } else if (idx < len - "avg:".length() && ch1 == 'a' && ch2 == 'v' && ch3 == 'g') {
                // Skips the four characters of 'avg:' and the padding, then keeps the rest of the
                // line, so '         avg:          0.10' stores latency 0.10.
                idx += 4;
                for (; idx < len; ++idx) {
                    if (!Character.isSpaceChar(line.charAt(idx))) {
                        break;
                    }
                }

                for (; idx < len; ++idx) {
                    stringBuilder.append(line.charAt(idx));
                }

                String lat = stringBuilder.toString();
                runInfo.setLatency(lat);
                saveRunInfo(runInfo);

                log.debug("Saving sysbench avg latency: {}", lat);
            }
        }

        return line;
    }

    @Override
    protected void updateFileInner(BenchmarkDbInfo dbInfo) throws Exception {
        // Without a sysbench database name, the existing option file is left as it is.
        if (StringUtils.isBlank(dbInfo.getSysbenchDbName())) {
            log.info("Skip updating {} config file", getBenchmarkName());
            return;
        }

        String host;
        String port;

        // With load balancing, host and port come from the formatted parts of the parsed
        // load-balance address instead of the single host and port.
        if (dbInfo.isLoadBalance()) {
            LoadBalanceAddr loadBalanceAddr = LoadBalanceAddr.parse(dbInfo.getLoadBalanceAddr());
            host = loadBalanceAddr.getFormattedHost();
            port = loadBalanceAddr.getFormattedPort();
        } else {
            host = dbInfo.getHost();
            port = Integer.toString(dbInfo.getPort());
        }

        writeSingleConfigFile(configFile, host, port, dbInfo);
    }

    private void writeSingleConfigFile(File file, String host, String port, final BenchmarkDbInfo dbInfo) throws IOException {
        // FileWriter truncates the file, so each call rewrites the whole option file from these
        // values, one key='value' pair per line.
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(String.format("mysql-host='%s'%n", host));
            fw.write(String.format("mysql-port='%s'%n", port));
            fw.write(String.format("mysql-user='%s'%n", dbInfo.getUser()));
            fw.write(String.format("mysql-password='%s'%n", dbInfo.fetchPasswordPlainText()));
            fw.write(String.format("mysql-db='%s'%n", dbInfo.getSysbenchDbName()));

            // The options from here on are the same for every database. The one-second reports
            // produce the '['-prefixed interval lines that SysbenchResultWorker parses.
            fw.write(String.format("db-driver='mysql'%n"));
            fw.write(String.format("percentile='95'%n"));
            fw.write(String.format("report-interval='1'%n"));//qps分析需要
            fw.write(String.format("time='60'%n"));//60s
            fw.write(String.format("rand-type='uniform'%n"));

            log.info("{} is written", file.getAbsolutePath());
        }
    }

    @Override
    protected String getBenchmarkName() {
        return ServerConstants.SYSBENCH_NAME;
    }
}
