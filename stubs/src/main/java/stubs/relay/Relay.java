/*
 * Stand-in for the front end of the distributed MySQL-compatible target database.
 *
 * The real front end cannot be had here, so this relay listens on loopback, passes the MySQL
 * protocol through to a MariaDB server and rewrites only the target database's own statements
 * (see Rewriter) into statements MariaDB answers. Every result packet still comes from MariaDB.
 *
 * Settings (system property, else environment variable, else default):
 *   relay.port            / RELAY_PORT            listen port on 127.0.0.1       (3307)
 *   relay.backend.host    / RELAY_BACKEND_HOST    MariaDB host                   (127.0.0.1)
 *   relay.backend.port    / RELAY_BACKEND_PORT    MariaDB port                   (3306)
 *   relay.admin.user      / RELAY_ADMIN_USER      account of the side connection (root)
 *   relay.admin.password  / RELAY_ADMIN_PASSWORD  its password                   (empty)
 *   relay.pid.file        / RELAY_PID_FILE        file to write the pid to once listening (none)
 */
package stubs.relay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Properties;

public final class Relay {

    final int port;
    final String backendHost;
    final int backendPort;
    final String adminUser;
    final String adminPassword;
    final Rewriter rewriter;

    Relay() {
        this.port = Integer.parseInt(setting("relay.port", "RELAY_PORT", "3307"));
        this.backendHost = setting("relay.backend.host", "RELAY_BACKEND_HOST", "127.0.0.1");
        this.backendPort = Integer.parseInt(setting("relay.backend.port", "RELAY_BACKEND_PORT", "3306"));
        this.adminUser = setting("relay.admin.user", "RELAY_ADMIN_USER", "root");
        this.adminPassword = setting("relay.admin.password", "RELAY_ADMIN_PASSWORD", "");
        this.rewriter = new Rewriter(this);
    }

    static String setting(String property, String env, String def) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(env);
        }
        return value == null ? def : value;
    }

    static void log(String message) {
        System.err.println(LocalDateTime.now() + " " + message);
    }

    /**
     * Opens the relay's own side connection to MariaDB with the admin account, in the given
     * database when it is not null. Callers close it.
     */
    Connection adminConnection(String database) throws SQLException {
        Properties info = new Properties();
        info.put("user", adminUser);
        if (!adminPassword.isEmpty()) {
            info.put("password", adminPassword);
        }
        info.put("useSSL", "false");
        info.put("allowPublicKeyRetrieval", "true");
        info.put("connectTimeout", "5000");
        info.put("characterEncoding", "UTF-8");
        Connection conn = DriverManager.getConnection(
                "jdbc:mysql://" + backendHost + ":" + backendPort + "/", info);
        if (database != null && !database.isEmpty()) {
            try {
                conn.setCatalog(database);
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
        }
        return conn;
    }

    void serve() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 128);
        log("relay listening on 127.0.0.1:" + port + ", backend " + backendHost + ":" + backendPort);
        String pidFile = setting("relay.pid.file", "RELAY_PID_FILE", "");
        if (!pidFile.isEmpty()) {
            Files.write(Path.of(pidFile),
                    (ProcessHandle.current().pid() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        while (true) {
            Socket client = server.accept();
            Thread t = new Thread(() -> {
                try {
                    new ClientSession(this, client).run();
                } catch (Throwable e) {
                    log("session failed: " + e);
                }
            }, "relay-" + client.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    public static void main(String[] args) throws IOException {
        new Relay().serve();
    }
}
