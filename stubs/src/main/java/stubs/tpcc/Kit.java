// Stand-in for the TPC-C kit's shared plumbing: its log line format on stdout and the pid file
// through which kill_tpcc.sh stops a running load or benchmark.
package stubs.tpcc;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

final class Kit {
    static final String PID_FILE = "tpcc.pid";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss,SSS");
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    private Kit() {}

    /** "HH:mm:ss,SSS [thread] LEVEL message", one line, flushed. */
    static void log(String level, String msg) {
        line(String.format("%s [%s] %-5s %s", LocalTime.now().format(TIME), Thread.currentThread().getName(),
            level, msg));
    }

    static void info(String msg) {
        log("INFO", msg);
    }

    static synchronized void line(String text) {
        OUT.println(text);
        OUT.flush();
    }

    /** Records this process as the kit's running job, for kill_tpcc.sh. */
    static void recordPid() throws IOException {
        Path pidFile = Props.home().resolve(PID_FILE);
        String pid = String.valueOf(ProcessHandle.current().pid());
        Files.write(pidFile, (pid + "\n").getBytes(StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Removed only while it still names this process.
                if (Files.exists(pidFile) && new String(Files.readAllBytes(pidFile), StandardCharsets.UTF_8)
                    .trim().equals(pid)) {
                    Files.delete(pidFile);
                }
            } catch (IOException ignored) {
                // the file is only a hint for kill_tpcc.sh, which checks the process itself
            }
        }, "pid-file-cleanup"));
    }
}
