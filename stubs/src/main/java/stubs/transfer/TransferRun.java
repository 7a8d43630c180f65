/*
 * Stand-in for the outside balance-transfer consistency tool, its `run` command: each enabled
 * section of the config runs its threads against the database until the process is stopped.
 * Every second one line of counts goes to stderr, as do errors and any inconsistency found;
 * nothing is written to stdout.
 */
package stubs.transfer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class TransferRun {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int MAX_MESSAGES_PER_SECOND = 5;
    private static final String SUM = "SELECT COUNT(*), SUM(balance) FROM accounts";

    private final TransferConfig config;
    private final String dsn;
    private final long rows;
    private final long initialBalance;
    private final long expectedTotal;
    private final boolean strongReplica;
    private final List<Section> sections = new ArrayList<>();
    private final long startNanos = System.nanoTime();
    private final AtomicInteger messagesThisSecond = new AtomicInteger();
    private final AtomicLong suppressed = new AtomicLong();
    private volatile boolean stopping = false;

    /** One config section: what its threads do and what they counted. */
    private final class Section {
        final String name;
        final int threads;
        final AtomicLong done = new AtomicLong();
        final AtomicLong skipped = new AtomicLong();
        final AtomicLong errors = new AtomicLong();
        final AtomicLong inconsistent = new AtomicLong();
        final AtomicLong stale = new AtomicLong();
        long lastDone;

        Section(String name) {
            this.name = name;
            this.threads = config.bool(name, "enabled", false) ? (int) config.number(name, "threads", 0) : 0;
        }

        String dsn() {
            String replica = config.string(name, "replica_dsn", "");
            return replica.isEmpty() ? dsn : replica;
        }

        String hint() {
            String hint = config.string(name, "replica_read_hint", "");
            return hint.isEmpty() ? "" : hint + " ";
        }
    }

    TransferRun(TransferConfig config) {
        this.config = config;
        this.dsn = config.required("dsn");
        this.rows = config.number("", "row_count", -1);
        this.initialBalance = config.number("", "initial_balance", -1);
        if (rows <= 0 || initialBalance <= 0) {
            throw new IllegalArgumentException("row_count and initial_balance must be positive");
        }
        this.expectedTotal = Math.multiplyExact(rows, initialBalance);
        this.strongReplica = config.bool("", "replica_strong_consistency", true);
        for (String name : new String[] {"transfer_simple", "check_balance", "replica_read",
            "replica_session_hint", "flashback_query", "replica_flashback_query"}) {
            sections.add(new Section(name));
        }
    }

    int runUntilStopped() throws InterruptedException {
        StringBuilder enabled = new StringBuilder();
        for (Section s : sections) {
            if (s.threads > 0) {
                enabled.append(enabled.length() == 0 ? "" : ", ").append(s.name).append('(').append(s.threads).append(')');
            }
        }
        if (enabled.length() == 0) {
            System.err.println("transfer run: no section is enabled, nothing to do");
            return 1;
        }
        System.err.printf("transfer run: %d accounts x %d = expected total %d; running %s%n",
            rows, initialBalance, expectedTotal, enabled);
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        for (Section s : sections) {
            for (int i = 0; i < s.threads; i++) {
                Thread t = new Thread(() -> work(s), s.name + "-" + i);
                t.setDaemon(true);
                t.start();
            }
        }
        while (!stopping) {
            Thread.sleep(1000 - (System.nanoTime() - startNanos) / 1_000_000 % 1000);
            if (!stopping) {
                report();
            }
        }
        return 0;
    }

    private void shutdown() {
        stopping = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
            // exiting anyway
        }
        StringBuilder sb = new StringBuilder(String.format("transfer run stopped after %.1f s, totals:",
            (System.nanoTime() - startNanos) / 1e9));
        for (Section s : sections) {
            if (s.threads > 0) {
                sb.append(String.format(" %s %d ok / %d errors / %d inconsistent%s%s;", s.name, s.done.get(),
                    s.errors.get(), s.inconsistent.get(),
                    s.skipped.get() > 0 ? " / " + s.skipped.get() + " skipped (insufficient balance)" : "",
                    s.stale.get() > 0 ? " / " + s.stale.get() + " stale" : ""));
            }
        }
        System.err.println(sb);
        System.err.flush();
    }

    private void report() {
        long seconds = Math.round((System.nanoTime() - startNanos) / 1e9);
        StringBuilder sb = new StringBuilder(String.format("[%s] [%ds]", LocalDateTime.now().format(TIME), seconds));
        long errors = 0;
        long inconsistent = 0;
        for (Section s : sections) {
            if (s.threads == 0) {
                continue;
            }
            long done = s.done.get();
            sb.append(String.format(" %s: %d/s", s.name, done - s.lastDone));
            s.lastDone = done;
            errors += s.errors.get();
            inconsistent += s.inconsistent.get();
        }
        sb.append(String.format(" | errors: %d, inconsistencies: %d", errors, inconsistent));
        long dropped = suppressed.getAndSet(0);
        if (dropped > 0) {
            sb.append(String.format(" (%d more messages not shown)", dropped));
        }
        messagesThisSecond.set(0);
        System.err.println(sb);
    }

    private void message(String text) {
        if (messagesThisSecond.incrementAndGet() <= MAX_MESSAGES_PER_SECOND) {
            System.err.println(text);
        } else {
            suppressed.incrementAndGet();
        }
    }

    private void work(Section s) {
        Connection conn = null;
        while (!stopping) {
            try {
                if (conn == null) {
                    conn = TransferConfig.connect(s.dsn());
                    String sessionVar = config.string(s.name, "session_var", "");
                    if (!sessionVar.isEmpty()) {
                        try (Statement stmt = conn.createStatement()) {
                            stmt.execute("SET " + sessionVar);
                        }
                    }
                }
                switch (s.name) {
                    case "transfer_simple":
                        transfer(conn, s);
                        break;
                    case "check_balance":
                        check(conn, s, SUM, false);
                        break;
                    case "replica_read":
                        check(conn, s, s.hint() + SUM, true);
                        break;
                    case "replica_session_hint":
                        sessionHintCheck(conn, s);
                        break;
                    default:
                        flashback(conn, s);
                        break;
                }
            } catch (SQLException | RuntimeException e) {
                if (stopping) {
                    break;
                }
                s.errors.incrementAndGet();
                message(String.format("ERROR [%s] %s", s.name, e.getMessage()));
                close(conn);
                conn = null;
                pause(200);
            }
        }
        close(conn);
    }

    /**
     * Moves a random amount between two random accounts in one transaction. Both rows are locked
     * first, in id order, and then changed by one UPDATE: the versioned rows take that statement's
     * time, so both sides of a transfer share one timestamp and each row's versions follow the
     * order of the transfers, which keeps reads "as of" any moment whole.
     */
    private void transfer(Connection conn, Section s) throws SQLException {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long from = random.nextLong(1, rows + 1);
        long to = random.nextLong(1, rows);
        to = to >= from ? to + 1 : to;
        long amount = random.nextLong(1, Math.max(2, initialBalance / 10 + 1));
        conn.setAutoCommit(false);
        try (PreparedStatement lock = conn.prepareStatement("SELECT balance FROM accounts WHERE id = ? FOR UPDATE");
             PreparedStatement move = conn.prepareStatement(
                 "UPDATE accounts SET balance = balance + IF(id = ?, ?, ?) WHERE id IN (?, ?)")) {
            long fromBalance = 0;
            for (long id : new long[] {Math.min(from, to), Math.max(from, to)}) {
                lock.setLong(1, id);
                try (ResultSet rs = lock.executeQuery()) {
                    if (!rs.next()) {
                        throw new SQLException("account " + id + " does not exist");
                    }
                    if (id == from) {
                        fromBalance = rs.getLong(1);
                    }
                }
            }
            if (fromBalance < amount) {
                conn.rollback();
                s.skipped.incrementAndGet();
                return;
            }
            move.setLong(1, from);
            move.setLong(2, -amount);
            move.setLong(3, amount);
            move.setLong(4, from);
            move.setLong(5, to);
            int changed = move.executeUpdate();
            if (changed != 2) {
                throw new SQLException("transfer changed " + changed + " rows instead of 2");
            }
            conn.commit();
            s.done.incrementAndGet();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException ignored) {
                // the connection is replaced after the error anyway
            }
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    private void check(Connection conn, Section s, String sql, boolean replica) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            compare(s, rs.getLong(1), rs.getLong(2), replica, "now");
        }
    }

    /** The session variable (if any) was set on connect; the hint leads a read-only transaction. */
    private void sessionHintCheck(Connection conn, Section s) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("START TRANSACTION READ ONLY");
            try (ResultSet rs = stmt.executeQuery(s.hint() + SUM)) {
                rs.next();
                compare(s, rs.getLong(1), rs.getLong(2), true, "now");
            } finally {
                stmt.execute("COMMIT");
            }
        }
    }

    /**
     * Reads the total as of a moment between min_seconds and max_seconds ago, never before this
     * run started (the table may have been filled only just before it).
     */
    private void flashback(Connection conn, Section s) throws SQLException {
        long minMicros = config.number(s.name, "min_seconds", 10) * 1_000_000L;
        long maxMicros = Math.max(minMicros, config.number(s.name, "max_seconds", 20) * 1_000_000L);
        long elapsedMicros = (System.nanoTime() - startNanos) / 1000;
        if (elapsedMicros < minMicros) {
            pause(Math.min(1000, (minMicros - elapsedMicros) / 1000 + 1));
            return;
        }
        long agoMicros = Math.min(ThreadLocalRandom.current().nextLong(minMicros, maxMicros + 1), elapsedMicros);
        String sql = s.hint() + "SELECT COUNT(*), SUM(balance) FROM accounts "
            + "FOR SYSTEM_TIME AS OF TIMESTAMP NOW(6) - INTERVAL ? MICROSECOND";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, agoMicros);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                compare(s, rs.getLong(1), rs.getLong(2), s.name.startsWith("replica"),
                    String.format("as of %.1f s ago", agoMicros / 1e6));
            }
        }
    }

    private void compare(Section s, long count, long total, boolean replica, String when) {
        if (total == expectedTotal && count == rows) {
            s.done.incrementAndGet();
        } else if (replica && !strongReplica) {
            s.stale.incrementAndGet();
            s.done.incrementAndGet();
        } else {
            s.inconsistent.incrementAndGet();
            message(String.format("INCONSISTENCY [%s] %s: %d accounts, total balance %d, expected %d accounts, total %d",
                s.name, when, count, total, rows, expectedTotal));
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // nothing to do
            }
        }
    }
}
