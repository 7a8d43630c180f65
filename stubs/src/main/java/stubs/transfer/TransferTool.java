/*
 * Stand-in for the outside balance-transfer consistency tool that TransferAccessor starts as
 * `transfer prepare -config=<file>` and `transfer run -config=<file>`. prepare creates and fills
 * the accounts table (progress on stdout); run drives the enabled workloads until the process is
 * stopped and reports on stderr (see TransferRun).
 */
package stubs.transfer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class TransferTool {
    private static final int BATCH = 1000;

    /**
     * The table is system-versioned, so that run's flashback sections can read the total as of a
     * past moment (FOR SYSTEM_TIME AS OF TIMESTAMP). The create_table_suffix goes after it
     * unchanged.
     */
    static final String CREATE_TABLE = "CREATE TABLE accounts ("
        + "id BIGINT NOT NULL PRIMARY KEY, balance BIGINT NOT NULL) WITH SYSTEM VERSIONING";

    private TransferTool() {
    }

    public static void main(String[] args) {
        String command = null;
        String configPath = null;
        for (String arg : args) {
            if (arg.startsWith("-config=") || arg.startsWith("--config=")) {
                configPath = arg.substring(arg.indexOf('=') + 1);
            } else if (command == null && !arg.startsWith("-")) {
                command = arg;
            } else {
                usage("unknown argument: " + arg);
            }
        }
        if (command == null || configPath == null) {
            usage("a command and -config=<file> are required");
        }
        try {
            TransferConfig config = TransferConfig.load(Path.of(configPath));
            switch (command) {
                case "prepare":
                    prepare(config);
                    break;
                case "run":
                    System.exit(new TransferRun(config).runUntilStopped());
                    break;
                default:
                    usage("unknown command: " + command);
            }
        } catch (Exception e) {
            // prepare's stdout is what the service shows; its stderr is read only on a quick failure
            System.out.println("ERROR: " + e.getMessage());
            System.err.println("transfer " + command + " failed: " + e);
            System.exit(1);
        }
    }

    private static void usage(String problem) {
        System.err.println("transfer: " + problem);
        System.err.println("usage: transfer prepare|run -config=<file.toml>");
        System.exit(2);
    }

    static void prepare(TransferConfig config) throws SQLException {
        String dsn = config.required("dsn");
        long rows = config.number("", "row_count", -1);
        long balance = config.number("", "initial_balance", -1);
        String suffix = config.string("", "create_table_suffix", "").strip();
        if (rows <= 0 || balance <= 0) {
            throw new IllegalArgumentException("row_count and initial_balance must be positive");
        }
        long start = System.currentTimeMillis();
        try (Connection conn = TransferConfig.connect(dsn); Statement stmt = conn.createStatement()) {
            System.out.println("Dropping table accounts if it exists");
            stmt.execute("DROP TABLE IF EXISTS accounts");
            String ddl = suffix.isEmpty() ? CREATE_TABLE : CREATE_TABLE + " " + suffix;
            System.out.println("Creating table: " + ddl);
            stmt.execute(ddl);

            long step = Math.max(BATCH, rows / 10 / BATCH * BATCH);
            long id = 1;
            while (id <= rows) {
                int n = (int) Math.min(BATCH, rows - id + 1);
                StringBuilder sql = new StringBuilder("INSERT INTO accounts (id, balance) VALUES ");
                for (int i = 0; i < n; i++) {
                    sql.append(i == 0 ? "(?, ?)" : ", (?, ?)");
                }
                try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < n; i++) {
                        ps.setLong(2 * i + 1, id + i);
                        ps.setLong(2 * i + 2, balance);
                    }
                    ps.executeUpdate();
                }
                id += n;
                if ((id - 1) % step == 0 || id > rows) {
                    System.out.printf("Inserted %d/%d accounts%n", id - 1, rows);
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*), SUM(balance) FROM accounts")) {
                rs.next();
                System.out.printf("Prepared accounts: %d rows, total balance %d, in %.1f s%n",
                    rs.getLong(1), rs.getLong(2), (System.currentTimeMillis() - start) / 1000.0);
            }
        }
    }
}
