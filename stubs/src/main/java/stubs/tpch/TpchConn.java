/*
 * Stand-in for the connection handling of the TPC-H kit's scripts: reads the target database from
 * TPCH_HOME/conn-params.conf (the key=value lines the service writes) and opens connections to it.
 */
package stubs.tpch;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

final class TpchConn {
    /** The eight TPC-H tables. */
    static final List<String> TABLES = List.of(
        "customer", "lineitem", "nation", "orders", "part", "partsupp", "region", "supplier");

    final String host;
    final String port;
    final String user;
    final String password;
    final String db;

    private TpchConn(Properties p) {
        host = p.getProperty("host", "127.0.0.1");
        port = p.getProperty("port", "3306");
        user = p.getProperty("user", "root");
        password = p.getProperty("password", "");
        db = p.getProperty("db");
        if (db == null || db.isBlank()) {
            throw new IllegalStateException("conn-params.conf has no db");
        }
    }

    /** TPCH_HOME comes from -Dtpch.home (set by the wrappers), else the TPCH_HOME variable. */
    static Path home() {
        String home = System.getProperty("tpch.home", System.getenv("TPCH_HOME"));
        if (home == null) {
            throw new IllegalStateException("TPCH_HOME is not set");
        }
        return Paths.get(home);
    }

    static TpchConn load() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(home().resolve("conn-params.conf"))) {
            p.load(r);
        }
        return new TpchConn(p);
    }

    Connection open(String extraParams) throws SQLException {
        String url = "jdbc:mysql://" + host + ":" + port + "/" + db
            + "?useSSL=false&allowPublicKeyRetrieval=true" + extraParams;
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * The service stops a script by killing the shell that started it; this ends the JVM too,
     * instead of leaving it to work on as an orphan.
     */
    static void exitWithParent() {
        ProcessHandle.current().parent().ifPresent(parent -> {
            Thread watchdog = new Thread(() -> {
                while (parent.isAlive()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                System.out.println("Stopped: the calling process has exited");
                Runtime.getRuntime().halt(143);
            }, "parent-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        });
    }

    static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
}
