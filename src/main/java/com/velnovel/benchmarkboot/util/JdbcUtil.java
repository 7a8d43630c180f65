/*
 * Opens MySQL driver connections from BenchmarkDbInfo, creates databases with an optional mode
 * clause, and reads that mode back from SHOW CREATE DATABASE. It also counts master storage nodes
 * and runs batches of global SET statements around data loading. In AUTO mode an extra parallelism
 * setting is applied before the load and reset after it. Methods that take BenchmarkDbInfo open
 * and close their own connection; createDb and getDbMode use the caller's connection and leave it
 * open.
 */
package com.velnovel.benchmarkboot.util;

import com.mysql.jdbc.Driver;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get jdbc connection
 *
 */
public class JdbcUtil {
    private static final Logger log = LoggerFactory.getLogger(JdbcUtil.class);
    /***
     * db url
     */
    private static final String URL_PREFIX = "jdbc:mysql://";
    /***
     * default db name
     */
    public static final String DEFAULT_DB_NAME = "information_schema";

    /**
     * Run before every load regardless of mode; AFTER_LOAD_DATA_SQL_LIST sets the cleanout row
     * limit back afterwards.
     */
    public static final List<String> BEFORE_LOAD_DATA_SQL_LIST = new ArrayList<String>() {
        {
            add("set global innodb_commit_cleanout_max_rows = 9999999999;");
            add("SET global NEW_SEQ_GROUPING_TIMEOUT = 30000;");
        }
    };

    /**
     * Applied only in AUTO mode and undone by AUTO_MODE_AFTER_LOAD_DATA_SQL_LIST.
     */
    public static final List<String> AUTO_MODE_BEFORE_LOAD_DATA_SQL_LIST = new ArrayList<String>() {
        {
            add("set global GROUP_PARALLELISM = 8;");
        }
    };

    public static final List<String> AFTER_LOAD_DATA_SQL_LIST = new ArrayList<String>() {
        {
            // Recover after load data
            add("set global innodb_commit_cleanout_max_rows = 3;");
        }
    };

    public static final List<String> AUTO_MODE_AFTER_LOAD_DATA_SQL_LIST = new ArrayList<String>() {
        {
            // Recover after load data
            add("set global GROUP_PARALLELISM = 1;");
        }
    };

    /**
     * get jdbc connection
     *
     * @param dbInfo DB master info
     * @return jdbc connection
     */
    public static Connection getDbConnection(BenchmarkDbInfo dbInfo) throws SQLException {
        return getDbConnection(dbInfo, DEFAULT_DB_NAME);
    }

    /**
     * get jdbc connection
     *
     * @param dbInfo DB master info
     * @param dbName db name
     * @return jdbc connection
     * @throws SQLException connection exception
     */
    public static Connection getDbConnection(BenchmarkDbInfo dbInfo, String dbName) throws SQLException {
        final String URL_PATTERN = URL_PREFIX + "%s:%s/%s?useSSL=false&useUnicode=true";
        String url = String.format(URL_PATTERN, dbInfo.getHost(), dbInfo.getPort(), dbName);

        // The driver is instantiated directly instead of going through DriverManager.
        Driver driver = new Driver();
        Properties info = new Properties();
        info.put("user", dbInfo.getUser());
        // A null or blank password is left out of the properties, so the connection is attempted
        // without one.
        if (dbInfo.fetchPasswordPlainText() != null && !dbInfo.fetchPasswordPlainText().isBlank()) {
            info.put("password", dbInfo.fetchPasswordPlainText());
        }

        return driver.connect(url, info);
    }

    /**
     * create streaming statement for reading large result from remote database server
     *
     * @param conn database connection
     * @return Statement
     */
    public static Statement createStreamingStatement(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        // Connector/J treats a fetch size of Integer.MIN_VALUE as a request to stream rows one at
        // a time instead of buffering the whole result.
        stmt.setFetchSize(Integer.MIN_VALUE);
        return stmt;
    }

    /**
     * Create database
     *
     * @param conn db connection
     * @param dbName db name
     * @param mode db mode
     */
    public static void createDb(Connection conn, String dbName, CreateDbMode mode) {
        try (Statement stmt = conn.createStatement()) {
            // Escape backticks so the name stays a single quoted identifier
            String quotedName = StringUtils.replace(dbName, "`", "``");
            String ddl;
            if (mode == CreateDbMode.MYSQL) {
                ddl = String.format("create database `%s`", quotedName);
            } else {
                // The enum name is inserted unquoted, so AUTO produces create database `x` mode =
                // AUTO.
                ddl = String.format("create database `%s` mode = %s", quotedName, mode.name());
            }
            stmt.execute(ddl);
        } catch (SQLException e) {
            // Only the message of the SQLException is carried into the unchecked exception.
            throw new RuntimeException("Failed to create database: " + e.getMessage());
        }
    }

    /**
     * Get db mode by show create database command
     *
     * @param conn db connection
     * @param dbName db name
     * @return db mode
     */
    public static CreateDbMode getDbMode(Connection conn, String dbName) throws SQLException {
        if (StringUtils.isBlank(dbName)) {
            throw new IllegalArgumentException("Empty db name");
        }

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(String.format("show create database `%s`",
                     StringUtils.replace(dbName, "`", "``")))) {
            if (!rs.next()) {
                throw new IllegalArgumentException(dbName + " does not exist");
            }
            // The second column holds the CREATE DATABASE statement text.
            String createDb = rs.getString(2);
            // The match is a case-sensitive substring test; text with neither marker is treated as
            // MYSQL.
            if (createDb.contains("MODE = 'drds'")) {
                return CreateDbMode.DRDS;
            } else if (createDb.contains(" MODE = 'auto'")) {
                return CreateDbMode.AUTO;
            } else {
                return CreateDbMode.MYSQL;
            }
        }
    }

    /**
     * Counts rows whose INST_KIND is MASTER, using a fresh connection to the default database.
     */
    public static int getDnCount(BenchmarkDbInfo dbInfo) throws SQLException {
        String sql = "SHOW STORAGE WHERE INST_KIND='MASTER'";

        try (Connection conn = getDbConnection(dbInfo);
             Statement stmt = conn.createStatement()) {
            int dnCount = 0;
            try (ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    dnCount++;
                }
            } catch (SQLException e) {
                // Used when the server rejects the filtered query; the same rows are then filtered
                // on the client, ignoring case.
                sql = "SHOW STORAGE";
                // Reset because the first query may have counted some rows before it failed.
                dnCount = 0;
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        if (StringUtils.equalsIgnoreCase(rs.getString("INST_KIND"), "MASTER")) {
                            dnCount++;
                        }
                    }
                }
            }
            // A count of zero is reported as an error rather than returned.
            if (dnCount == 0) {
                throw new RuntimeException("failed to get dn count");
            }
            return dnCount;
        }
    }

    public static void setVarBeforeLoadData(BenchmarkDbInfo benchmarkDbInfo, CreateDbMode dbMode) {
        // In AUTO mode the general list runs first, then the AUTO-only list, all on one
        // connection.
        if (dbMode == CreateDbMode.AUTO) {
            execSqls(benchmarkDbInfo, BEFORE_LOAD_DATA_SQL_LIST, AUTO_MODE_BEFORE_LOAD_DATA_SQL_LIST);
        } else {
            execSqls(benchmarkDbInfo, BEFORE_LOAD_DATA_SQL_LIST);
        }
    }

    public static void setVarAfterLoadData(BenchmarkDbInfo benchmarkDbInfo, CreateDbMode dbMode) throws SQLException {
        if (dbMode == CreateDbMode.AUTO) {
            execSqls(benchmarkDbInfo, AFTER_LOAD_DATA_SQL_LIST, AUTO_MODE_AFTER_LOAD_DATA_SQL_LIST);
        } else {
            execSqls(benchmarkDbInfo, AFTER_LOAD_DATA_SQL_LIST);
        }
    }

    /**
     * Every list runs on one connection and statement. A failing statement is logged and skipped
     * so the rest still run, and a connection failure is only logged, so no SQLException reaches
     * the caller.
     */
    public static void execSqls(BenchmarkDbInfo benchmarkDbInfo, List<String>... sqlList) {
        try (Connection conn = getDbConnection(benchmarkDbInfo);
             Statement stmt = conn.createStatement()) {
            for (List<String> list : sqlList) {
                for (String sql : list) {
                    try {
                        stmt.execute(sql);
                        log.info(sql);
                    } catch (SQLException e) {
                        log.warn("Failed to exec: " + sql, e);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Ignores null and swallows any exception thrown by close.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
