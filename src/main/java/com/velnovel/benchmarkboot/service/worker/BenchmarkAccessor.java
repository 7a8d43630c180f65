/*
 * Drives an external benchmark as a child process, streams its output into a RunningContext's log
 * queue and records the outcome on the context's run info. update, prepare and run hold the write
 * lock around the subclass hooks updateFileInner, prepareBenchmark and runBenchmark, so these
 * three never overlap on one instance. The process field holds the current child, and startProcess
 * and waitForProcessSuccess refuse to replace it while it is alive or while workDir is unset.
 * Background reader threads keep their own reference to the child, so before posting the end mark
 * or resetting status they can tell whether a later child has taken over. status is volatile
 * because both caller threads and reader threads write it.
 */
package com.velnovel.benchmarkboot.service.worker;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.RunningStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.QpsLineProcessor;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.bo.BaseRunProperty;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.service.IBenchmark;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BenchmarkAccessor implements IBenchmark {
    private static final Logger log = LoggerFactory.getLogger(BenchmarkAccessor.class);
    /**
     * Only update, run and prepare take this lock, in write mode. stop, getStatus and the reader
     * threads change state without it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    protected final File configFile;
    /**
     * This is the current child, replaced by startProcess and waitForProcessSuccess and set to
     * null by stop. Children started by newProcess are never stored here.
     */
    protected Process process = null;
    /**
     * A subclass must set this before any start method runs, because checkProcessWorking throws
     * while it is null.
     */
    protected String workDir = null;
    /**
     * This is set by initLogFile. If it is still null, saveOutputToFile's stdout reader returns
     * before its try block, so no end mark, no IDLE and no run-info outcome follow.
     */
    protected File logFile = null;
    protected PathConfigConstant pathConfigConstant = null;
    protected volatile BenchmarkStatus status = BenchmarkStatus.IDLE;

    public void setIdle() {
        this.status = BenchmarkStatus.IDLE;
    }

    /**
     * A missing or dead child forces IDLE and stores it. So in the gap after run or prepare sets a
     * status and before the subclass starts its child, this method reports IDLE and overwrites the
     * status.
     */
    public BenchmarkStatus getStatus() {
        if (process == null || !process.isAlive()) {
            this.status = BenchmarkStatus.IDLE;
        }
        return this.status;
    }

    protected BenchmarkAccessor(PathConfigConstant pathConfigConstant, String configFilepath) {
        this.pathConfigConstant = pathConfigConstant;
        this.configFile = new File(configFilepath);
    }

    /**
     * If updateFileInner throws, afterUpdate is skipped and the exception reaches the caller after
     * the lock is released.
     */
    public void update(BenchmarkDbInfo dbInfo) throws Exception {
        lock.writeLock().lock();
        try {
            beforeUpdate();
            updateFileInner(dbInfo);
            afterUpdate();
        } finally {
            lock.writeLock().unlock();
        }
    }

    protected void beforeUpdate() {
        // default action
    }

    protected void afterUpdate() {
        // default action
    }

    /**
     * This only checks and holds no lock, so a child may still be started between this call and
     * run.
     */
    public void beforeRunCheck() {
        if (process != null && process.isAlive()) {
            throw new IllegalStateException(getBenchmarkName() +
                " process is still running, please stop before rerun");
        }
    }

    /**
     * RUNNING is set before validation, so a failed runValidate leaves RUNNING until getStatus
     * finds no live child. Unchecked exceptions pass through unchanged, while IOException and
     * InterruptedException are wrapped.
     */
    public void run(BaseRunProperty runProperty, RunningContext context) {
        lock.writeLock().lock();
        try {
            status = BenchmarkStatus.RUNNING;
            // validate again while holding the lock
            runProperty.runValidate();
            runBenchmark(runProperty, context);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unlike run, validation happens before PREPARING is set. Any failure, including from
     * validation, still runs prepareTaskFailed, which marks the run info failed, resets IDLE and
     * calls afterPrepare.
     */
    public void prepare(BaseRunProperty property, RunningContext context) {
        lock.writeLock().lock();
        try {
            log.info("Start to load data to {}, config: {}", getBenchmarkDbName(), property);
            property.prepareValidate();
            status = BenchmarkStatus.PREPARING;
            prepareBenchmark(property, context);
        } catch (Exception e) {
            prepareTaskFailed(context);
            throw new RuntimeException(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    abstract public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo);

    abstract protected void prepareBenchmark(
        BaseRunProperty runProperty,
        RunningContext runningContext) throws IOException, InterruptedException;

    /**
     * Stop the running process.
     */
    public void stop() {
        try {
            // stop takes no lock. Reader threads still hold the destroyed child, and clearing the
            // field lets their finally blocks see null and post the end mark and IDLE.
            if (this.process != null && this.process.isAlive()) {
                this.process.destroy();
                this.process = null;
            }
        } catch (Exception e) {
            log.warn("Failed to stop {} process: {}", getBenchmarkName(), e.getMessage());
        }
    }

    /**
     * Start the subprocess with shell command.
     */
    protected void startProcessWithShell(String command) throws IOException {
        // The whole command is handed as one string to the shell's -c option, so it may contain
        // pipes and redirections.
        this.startProcess(ServerConstants.DEFAULT_SHELL, "-c", command);
    }

    /**
     * Start the subprocess.
     */
    protected void startProcess(String... commands) throws IOException {
        checkProcessWorking();
        log.debug(Arrays.toString(commands));
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(commands);
        builder.directory(new File(this.workDir));
        // Neither pipe is redirected here, so the caller must start readers for them or the child
        // can block once a pipe buffer fills.
        this.process = builder.start();
    }

    /**
     * Start the data loading subprocess.
     */
    protected void startLoadDataProcess(
        RunningContext context,
        String... commands) throws IOException {
        this.startProcess(commands);
        // The start time is taken after the child is started, so the measured time excludes
        // process creation.
        final long startTime = System.currentTimeMillis();
        redirectProcessOutput(context.getLogQueue(), true, new ProcessCallback() {
            @Override
            public void onFinished() {
                try {
                    long endTime = System.currentTimeMillis();
                    ILoggedBenchmarkRunInfo runInfo = context.getRunInfo();
                    // seconds unit
                    long elapsedTime = (endTime - startTime) / 1000;
                    // Elapsed time is truncated to whole seconds, for example 65400 ms gives 65.
                    // With no run info, only the log line and afterPrepare happen.
                    if (runInfo != null) {
                        runInfo.setTimeSec((int) elapsedTime);
                        runInfo.setStatus(RunningStatus.COMPLETED);
                        saveRunInfo(runInfo);
                    }
                    log.info("{} load data done, using {}s", getBenchmarkName(), elapsedTime);
                } finally {
                    // afterPrepare runs even when saveRunInfo throws.
                    afterPrepare();
                }
            }

            @Override
            public void onFailed() {
                // A non-zero exit or a read failure marks the run info failed, resets IDLE and
                // still calls afterPrepare.
                prepareTaskFailed(context);
            }
        });
    }

    private void redirectProcessOutput(
        final Queue<String> logQueue,
        boolean withEndMark) {
        // EMPTY lets the reader post end marks without reacting to the exit code.
        this.redirectProcessOutput(logQueue, withEndMark, ProcessCallback.EMPTY);
    }

    /**
     * Clearing first means consumers of the queue see only this process's stdout. With
     * withEndMark, the end mark is offered before the callback (onFinished on exit code 0,
     * onFailed otherwise) and again in finally. The second mark and IDLE arrive only after the
     * 5-second pause, or right after a failure, and not at all once a later process has been
     * started (the queue and status are its own by then).
     */
    private void redirectProcessOutput(
        final Queue<String> logQueue,
        boolean withEndMark,
        @NotNull ProcessCallback callback) {
        logQueue.clear();
        // The reader keeps this child so that the identity check in finally can detect a
        // replacement.
        final Process process = this.process;
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logQueue.offer(line);
                }
                if (withEndMark) {
                    logQueue.offer("Task has finished, exiting...");
                    logQueue.offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                    // waitFor is reached only after stdout has closed, so it normally returns
                    // promptly.
                    if (process.waitFor() == 0) {
                        callback.onFinished();
                    } else {
                        callback.onFailed();
                    }
                    // wait 5s
                    Thread.sleep(5000L);
                }
            } catch (IOException | InterruptedException e) {
                // An interrupt during the 5-second pause also ends up here, so a callback whose
                // onFinished already ran then also gets onFailed.
                callback.onFailed();
                throw new RuntimeException(e);
            } finally {
                if (withEndMark && (this.process == null || this.process == process)) {
                    logQueue.offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                    status = BenchmarkStatus.IDLE;
                }
            }
        }, getRunnerThreadName());
        t.start();
    }

    /**
     * Start the data loading subprocess with shell command, and collect its output.
     */
    protected void startLoadDataProcessWithShell(
        RunningContext context,
        String command) throws IOException {
        this.startLoadDataProcess(context, ServerConstants.DEFAULT_SHELL, "-c", command);
    }

    /**
     * Copies lines until the source ends. The returned thread lets a caller join it to be sure the
     * whole stream was copied.
     */
    private static Thread inheritIO(final InputStream src, final PrintStream dest) {
        Thread t = new Thread(() -> {
            Scanner sc = new Scanner(src);
            while (sc.hasNextLine()) {
                dest.println(sc.nextLine());
            }
        });
        t.start();
        return t;
    }

    protected void initLogFile() {
        String filename = getLogFilename();
        // The file name is appended to DATA_DIR as is, with no separator added.
        this.logFile = new File(pathConfigConstant.DATA_DIR + filename);
    }

    private String getLogFilename() {
        String curTime = new SimpleDateFormat(ServerConstants.LOG_FILE_DATE_SUFFIX).format(new Date());
        // The name has the form "<benchmark>_<formatted time>.log", using a new formatter on each
        // call.
        return getBenchmarkName() + "_" + curTime + ".log";
    }

    protected void saveOutputToFile(final RunningContext context) {
        // A child must already be started, and initLogFile must have run or no log file gets
        // written.
        if (process == null) {
            throw new IllegalStateException("Process is not running");
        }
        context.clearCircularBuffer();
        Queue<String> logQueue = context.getLogQueue();
        // The readers keep this process and run info even after stop clears the field or a later
        // run takes the context.
        final Process process = this.process;
        final ILoggedBenchmarkRunInfo runInfo = context.getRunInfo();
        // One processor is created per call and shared by every stdout line of this child.
        QpsLineProcessor qpsLineProcessor = context.newRealtimeQpsProcessor();

        // Thread t1, reads the child process's error stream
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logQueue.offer(line);
                    log.error("{} error: {}", getBenchmarkName(), line);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();

        // Thread t2, reads the child process's output stream
        Thread t = new Thread(() -> {
            Exception lastException = null;
            if (this.logFile == null) {
                return;
            }
            try (FileWriter fileWriter = new FileWriter(this.logFile);
                 BufferedReader reader = new BufferedReader(
                     new InputStreamReader(process.getInputStream()))) {
                String line = null;
                int lineCount = 0;
                while ((line = reader.readLine()) != null) {
                    logQueue.offer(line);
                    offerQpsResult(context.getRealtimeQpsQueue(), line, qpsLineProcessor);
                    // The queue receives the raw line, while the file receives the subclass's
                    // processed form of it.
                    fileWriter.write(processLine(line, context) + "\n");
                    lineCount++;
                    if (lineCount % 10 == 0) {
                        // low-frequency flush
                        fileWriter.flush();
                    }
                }
                log.info("log file {} is written", this.logFile);
                // This is the first end mark. The finally block may offer a second one after the
                // pause.
                logQueue.offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                // wait 5s
                Thread.sleep(5000L);
            } catch (IOException | InterruptedException e) {
                // Recording the exception makes finally mark the run failed without waiting for an
                // exit code.
                lastException = e;
                throw new RuntimeException(e);
            } finally {
                // Always runs: end mark and IDLE first, but only while no later process has been
                // started (the queue and status are its own by then). Then the outcome of the run
                // info this reader started with: a read failure marks it failed; otherwise the
                // exit code decides.
                if (this.process == null || this.process == process) {
                    logQueue.offer(ServerConstants.BENCHMARK_LOG_END_MARK);
                    this.status = BenchmarkStatus.IDLE;
                }
                if (lastException != null) {
                    finishRunInfo(runInfo, RunningStatus.FAILED);
                } else {
                    // block to wait process status
                    try {
                        // This local variable shadows the status field and holds the child's exit
                        // code.
                        int status = process.waitFor();
                        if (status == 0) {
                            log.info("Task-{} completed", context.getTaskId());
                            finishRunInfo(runInfo, RunningStatus.COMPLETED);
                        } else {
                            log.warn("Task-{} failed returning non-zero", context.getTaskId());
                            finishRunInfo(runInfo, RunningStatus.FAILED);
                        }
                    } catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        }, getRunnerThreadName());
        t.start();
    }

    /**
     * Parse a line of output into the realtime qps queue.
     */
    abstract protected void offerQpsResult(
        Queue<QpsDataRecord> realtimeQpsQueue,
        String line,
        QpsLineProcessor qpsLineProcessor);

    /**
     * Reads the shared database info at call time. A SQLException is only logged, so callers such
     * as onFinished and prepareTaskFailed carry on.
     */
    public void afterPrepare() {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        try {
            JdbcUtil.setVarAfterLoadData(benchmarkDbInfo, getDbMode(benchmarkDbInfo));
        } catch (SQLException e) {
            log.warn(e.getMessage());
        }
    }

    abstract public CreateDbMode getDbMode(BenchmarkDbInfo dbInfo);

    protected void prepareTaskFailed(RunningContext context) {
        // The run info may be null here, because finishRunInfo skips null.
        prepareTaskFailed(context.getRunInfo());
    }

    protected void prepareTaskFailed(@NotNull ILoggedBenchmarkRunInfo runInfo) {
        taskFailed(runInfo);
        afterPrepare();
    }

    public void taskFailed(RunningContext context) {
        taskFailed(context.getRunInfo());
    }

    /**
     * Resets IDLE before saving, so a failing saveRunInfo still leaves the benchmark idle.
     */
    protected void taskFailed(@NotNull ILoggedBenchmarkRunInfo runInfo) {
        status = BenchmarkStatus.IDLE;
        finishRunInfo(runInfo, RunningStatus.FAILED);
    }

    private void finishRunInfo(ILoggedBenchmarkRunInfo runInfo, RunningStatus runningStatus) {
        // A null run info is skipped silently, so nothing is saved.
        if (runInfo != null) {
            runInfo.setStatus(runningStatus);
            saveRunInfo(runInfo);
        }
    }

    /**
     * Unlike finishRunInfo, this does no null check, so a context without run info throws a
     * NullPointerException here.
     */
    protected void taskCompleted(RunningContext context) {
        status = BenchmarkStatus.IDLE;
        context.getRunInfo().setStatus(RunningStatus.COMPLETED);
        saveRunInfo(context.getRunInfo());
    }

    abstract protected String processLine(
        String line,
        RunningContext context);

    /**
     * Execute a shell command in a new process.
     */
    protected void newProcess(String command) throws IOException, InterruptedException {
        // A null workDir makes new File throw a NullPointerException, because no
        // checkProcessWorking guard runs on this path.
        newProcess(this.workDir, command);
    }

    /**
     * Execute a shell command in a new process.
     */
    protected void newProcess(String workDir, String command) throws IOException, InterruptedException {
        // This child is not stored in the process field, is not blocked by a live main child, and
        // uses sh directly rather than DEFAULT_SHELL.
        ProcessBuilder builder = new ProcessBuilder();
        builder.command("sh", "-c", command);
        builder.directory(new File(workDir));
        Process childProcess = builder.start();
        // stderr is drained while the child runs, so a full pipe cannot stall it.
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        Thread stderrReader = inheritIO(childProcess.getErrorStream(), new PrintStream(stderr));
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(childProcess.getInputStream()))) {
            String line = null;
            // stdout is logged line by line, and this loop blocks the caller until the child
            // closes stdout.
            while ((line = reader.readLine()) != null) {
                log.info(line);
            }
        }
        // On failure the last line of stderr becomes the exception message, with a generic
        // message if stderr was empty.
        int exitCode = childProcess.waitFor();
        if (exitCode != 0) {
            // Joining makes sure the stderr buffer is complete before it is read. For example,
            // stderr "a\nb\n" gives the message "b".
            stderrReader.join();
            StringBuilder errors = new StringBuilder();
            Scanner sc = new Scanner(stderr.toString());
            String lastLine = null;
            while (sc.hasNextLine()) {
                lastLine = sc.nextLine();
                errors.append(lastLine).append("\n");
            }
            log.error(errors.toString());
            if (lastLine != null) {
                throw new RuntimeException(lastLine);
            } else {
                throw new RuntimeException("failed to execute: " + command);
            }
        }
    }

    protected void waitForProcessSuccess(String command) throws IOException, InterruptedException {
        // These overloads fill in defaults: the field workDir, no log queue, and an end mark when
        // a queue is given.
        waitForProcessSuccess(this.workDir, command);
    }

    protected void waitForProcessSuccess(String workDir, String command) throws IOException, InterruptedException {
        waitForProcessSuccess(workDir, command, null);
    }

    protected void waitForProcessSuccess(String workDir, String command, final Queue<String> logQueue) throws IOException,
        InterruptedException {
        waitForProcessSuccess(workDir, command, logQueue, true);
    }

    protected void waitForProcessSuccess(String workDir, String command, final Queue<String> logQueue, boolean withEndMark) throws IOException,
        InterruptedException {
        checkProcessWorking();
        ProcessBuilder builder = new ProcessBuilder();
        builder.command("sh", "-c", command);
        builder.directory(new File(workDir));
        log.info("Executing: {}", command);
        // Unlike newProcess, this child is stored in the field, so stop can destroy it and
        // getStatus sees it alive.
        this.process = builder.start();
        // Both pipes are drained while the child runs; stderr is kept for the failure log.
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        Thread stderrReader = inheritIO(this.process.getErrorStream(), new PrintStream(stderr));
        if (logQueue != null) {
            // With withEndMark, the reader thread posts the end mark and resets status to IDLE,
            // unless a later process has been started by then.
            redirectProcessOutput(logQueue, withEndMark);
        } else {
            // With no queue, stdout is copied to System.out so the pipe never fills.
            inheritIO(this.process.getInputStream(), System.out);
        }
        // This blocks the caller until exit, while the queue reader thread may still be posting
        // lines after it returns.
        int exitCode = this.process.waitFor();
        if (exitCode != 0) {
            stderrReader.join();
            StringBuilder errors = new StringBuilder();
            Scanner sc = new Scanner(stderr.toString());
            while (sc.hasNextLine()) {
                errors.append(sc.nextLine()).append("\n");
            }
            log.error(errors.toString());
            // Unlike newProcess, the message carries only the command, and stderr appears only in
            // the error log.
            throw new RuntimeException("failed to execute " + command);
        }
    }

    /**
     * A finished child that has not been cleared does not block a new start.
     */
    protected void checkProcessWorking() {
        if (this.workDir == null) {
            throw new IllegalStateException(getBenchmarkName() + " working directory is not set yet");
        }
        if (this.process != null && this.process.isAlive()) {
            throw new IllegalStateException(getBenchmarkName() + " is still running");
        }
    }

    abstract protected void runBenchmark(
        BaseRunProperty runProperty,
        RunningContext context) throws IOException, InterruptedException;

    abstract protected void updateFileInner(BenchmarkDbInfo dbInfo) throws Exception;

    abstract protected String getBenchmarkName();

    protected String getRunnerThreadName() {
        // This gives names of the form "<benchmark>-RUNNER" for the output reader threads.
        return getBenchmarkName() + "-RUNNER";
    }
}
