// Stand-in for the TPC-C kit's runBenchmark.sh: runs the five-transaction TPC-C mix (New-Order,
// Payment, Order-Status, Delivery, Stock-Level) with the configured terminals for runMins minutes,
// as plain SQL or through the stored procedures, prints the current tpmC every few seconds and a
// summary at the end, and with a run id records every transaction's response time.
package stubs.tpcc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public final class Benchmark {
    /** Transaction types, with the mix weights in percent. */
    enum Type {
        NEW_ORDER("NewOrder", 45), PAYMENT("Payment", 43), ORDER_STATUS("OrderStatus", 4),
        DELIVERY("Delivery", 4), STOCK_LEVEL("StockLevel", 4);

        final String label;
        final int weight;

        Type(String label, int weight) {
            this.label = label;
            this.weight = weight;
        }

        static Type pick() {
            int r = Rand.between(1, 100);
            for (Type t : values()) {
                r -= t.weight;
                if (r <= 0) {
                    return t;
                }
            }
            return STOCK_LEVEL;
        }
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS");
    private static final DateTimeFormatter SESSION = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Props props;
    final int warehouses;
    final int newOrderRemotePercent;
    final int paymentRemotePercent;
    final boolean useProcedures;
    Rand rand;
    volatile boolean stopped;
    final AtomicLongArray counts = new AtomicLongArray(Type.values().length);
    final AtomicLong rollbacks = new AtomicLong();
    final AtomicLong retries = new AtomicLong();
    final AtomicLong errors = new AtomicLong();
    private BufferedWriter rtWriter;
    private final List<Thread> terminals = new ArrayList<>();
    private long startMillis;
    private LocalDateTime sessionStart;
    private volatile boolean summarized;

    private Benchmark(Props props) {
        this.props = props;
        this.warehouses = props.getInt("warehouses", 1);
        this.newOrderRemotePercent = props.getInt("newOrderRemotePercent", 10);
        this.paymentRemotePercent = props.getInt("paymentRemotePercent", 15);
        this.useProcedures = props.getInt("useStoredProcedure", 0) == 1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            Configure.fail("usage: runBenchmark.sh <conf>");
        }
        Kit.recordPid();
        Benchmark b = new Benchmark(new Props(args[0]));
        try {
            b.run();
        } catch (Exception e) {
            Kit.log("ERROR", "Benchmark failed: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Load-time NURand constants from bmsql_config; for a run, new ones chosen by the C-delta rule. */
    static Rand readConstants(Connection conn, boolean forRun) throws SQLException {
        int[] c = new int[3];
        String[] names = {"nURandCLast", "nURandCC_ID", "nURandCI_ID"};
        try (PreparedStatement ps = conn.prepareStatement("SELECT cfg_value FROM bmsql_config WHERE cfg_name = ?")) {
            for (int i = 0; i < names.length; i++) {
                ps.setString(1, names[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalStateException("bmsql_config lacks " + names[i] + ": load the data first");
                    }
                    c[i] = Integer.parseInt(rs.getString(1));
                }
            }
        }
        return forRun ? Rand.runConstants(c[0]) : new Rand(c[0], c[1], c[2]);
    }

    private void run() throws Exception {
        int terminalCount = props.getInt("terminals", 1);
        int runMins = props.getInt("runMins", 1);
        int runId = props.getInt("runId", -1);
        int interval = props.getInt("reportIntervalSecs", 5);
        Kit.info(String.format("Starting %d terminal(s) on %d warehouse(s) for %d minute(s), remote new-order %d%%,"
                + " remote payment %d%%, stored procedures %s", terminalCount, warehouses, runMins,
            newOrderRemotePercent, paymentRemotePercent, useProcedures ? "on" : "off"));
        try (Connection conn = props.connect()) {
            rand = readConstants(conn, true);
        }
        if (runId >= 0) {
            String dirName = props.get("resultDirectory", "my_result_" + runId);
            Path dir = Props.home().resolve(dirName);
            Files.createDirectories(dir);
            rtWriter = Files.newBufferedWriter(dir.resolve("trx_rt.csv"), StandardCharsets.UTF_8);
            rtWriter.write("type,start_epoch_ms,rt_ms,outcome\n");
            Kit.info("resultDirectory=" + dirName);
        }
        List<Terminal> ready = new ArrayList<>();
        for (int i = 0; i < terminalCount; i++) {
            ready.add(new Terminal(this, i % warehouses + 1, props.connect()));
        }
        startMillis = System.currentTimeMillis();
        sessionStart = LocalDateTime.now();
        for (int i = 0; i < ready.size(); i++) {
            Thread t = new Thread(ready.get(i), String.format("Terminal-%02d", i + 1));
            terminals.add(t);
            t.start();
        }
        Thread hook = new Thread(() -> finish(true), "Summary");
        Runtime.getRuntime().addShutdownHook(hook);

        long end = startMillis + runMins * 60_000L;
        long lastNewOrders = 0;
        long lastTick = startMillis;
        while (System.currentTimeMillis() < end) {
            long next = Math.min(end, lastTick + interval * 1000L);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            long now = System.currentTimeMillis();
            long newOrders = counts.get(Type.NEW_ORDER.ordinal());
            double current = (newOrders - lastNewOrders) * 60_000.0 / Math.max(1, now - lastTick);
            double avgTotal = total() * 60_000.0 / Math.max(1, now - startMillis);
            Runtime rt = Runtime.getRuntime();
            Kit.line(String.format(Locale.ROOT,
                "[%s] [INFO] Running Average tpmTOTAL: %.2f    Current tpmC: %.2f\tMemory Usage: %dMB / %dMB",
                LocalDateTime.now().format(STAMP), avgTotal, current,
                (rt.totalMemory() - rt.freeMemory()) >> 20, rt.totalMemory() >> 20));
            lastNewOrders = newOrders;
            lastTick = now;
        }
        Thread summary = new Thread(() -> finish(false), "Summary");
        summary.start();
        summary.join();
    }

    private long total() {
        long t = 0;
        for (int i = 0; i < counts.length(); i++) {
            t += counts.get(i);
        }
        return t;
    }

    /** Stops the terminals and prints the summary once, at the end of the time or on a stop. */
    private void finish(boolean stoppedEarly) {
        synchronized (terminals) {
            if (!summarized && startMillis != 0) {
                summarize(stoppedEarly);
            }
        }
    }

    private void summarize(boolean stoppedEarly) {
        stopped = true;
        for (Thread t : terminals) {
            try {
                t.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - startMillis);
        double minutes = elapsed / 60_000.0;
        if (stoppedEarly) {
            Kit.info(String.format(Locale.ROOT, "Run stopped after %.1f s", elapsed / 1000.0));
        }
        for (Type t : Type.values()) {
            Kit.info(String.format("Run result: %-11s count = %d", t.label, counts.get(t.ordinal())));
        }
        Kit.info(String.format("Run result: New-Order rollbacks = %d, deadlock retries = %d, errors = %d",
            rollbacks.get(), retries.get(), errors.get()));
        Kit.info("Run result: Session Start     = " + sessionStart.format(SESSION));
        Kit.info("Run result: Session End       = " + LocalDateTime.now().format(SESSION));
        Kit.info("Run result: Transaction Count = " + total());
        Kit.info(String.format(Locale.ROOT, "Run result: Measured tpmTOTAL = %.2f", total() / minutes));
        Kit.info(String.format(Locale.ROOT, "Run result: Measured tpmC (NewOrders) = %.2f",
            counts.get(Type.NEW_ORDER.ordinal()) / minutes));
        if (rtWriter != null) {
            synchronized (rtWriter) {
                try {
                    rtWriter.close();
                } catch (IOException e) {
                    Kit.log("ERROR", "Cannot write response times: " + e);
                }
                summarized = true;
            }
        }
        summarized = true;
    }

    /** One record per finished transaction. */
    void record(Type type, long startEpochMs, double rtMs, String outcome) {
        if (rtWriter == null) {
            return;
        }
        synchronized (rtWriter) {
            if (summarized) {
                return;
            }
            try {
                rtWriter.write(String.format(Locale.ROOT, "%s,%d,%.3f,%s%n", type.label, startEpochMs, rtMs, outcome));
            } catch (IOException e) {
                errors.incrementAndGet();
            }
        }
    }

    static String join(int[] values, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.toString();
    }
}
