/*
 * Part of the stand-in for the target database's front end: turns the target database's own
 * statements into statements MariaDB answers, so the reply still comes from MariaDB.
 *
 *   create database ... mode = AUTO|DRDS      -> create database ... COMMENT 'mode=auto|drds'
 *   show create database X (mode recorded)    -> SELECT Database, Create Database ... MODE = 'auto'
 *   SHOW STORAGE [WHERE ...]                  -> SELECT over a derived table of storage rows
 *   CREATE TABLE ... broadcast / dbpartition  -> CREATE TABLE without those options
 *   set global A = x; set global B = y        -> SET GLOBAL for the names MariaDB knows; the
 *                                                others are front-end parameters kept here
 *   leading TDDL hint cmd_extra(k=v ...) stmt -> SET STATEMENT k=v,... FOR stmt (MariaDB session
 *                                                variables only; other pairs are ignored)
 *   EXPLAIN query                             -> SELECT ... UNION ALL of the plan text lines
 *
 * Statement text is handled as ISO-8859-1 so bytes that are not touched go back unchanged.
 */
package stubs.relay;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rewriter {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "(`(?:[^`]|``)+`|[\\w$]+)";

    private static final Pattern HINT = Pattern.compile("^\\s*/\\*\\+\\s*TDDL\\s*:(.*?)\\*/\\s*(.*)$", FLAGS);
    private static final Pattern CMD_EXTRA = Pattern.compile("cmd_extra\\s*\\((.*)\\)", FLAGS);
    private static final Pattern PAIR = Pattern.compile(
            "\\G[\\s,]*([A-Za-z_][\\w.]*)\\s*=\\s*('(?:[^'\\\\]|\\\\.|'')*'|\"(?:[^\"\\\\]|\\\\.|\"\")*\"|[^\\s,]+)",
            FLAGS);
    private static final Pattern EXPLAIN = Pattern.compile(
            "^\\s*EXPLAIN\\s+((?:SELECT|WITH|\\(|INSERT|UPDATE|DELETE|REPLACE)\\b.*?)[\\s;]*$", FLAGS);
    private static final Pattern CREATE_DB = Pattern.compile(
            "^(\\s*CREATE\\s+(?:DATABASE|SCHEMA)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + ")(.*?)[\\s;]*$", FLAGS);
    private static final Pattern DB_MODE = Pattern.compile(
            "\\bMODE\\s*=?\\s*['\"]?(AUTO|DRDS|MYSQL)\\b['\"]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHOW_CREATE_DB = Pattern.compile(
            "^\\s*SHOW\\s+CREATE\\s+(?:DATABASE|SCHEMA)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?" + NAME + "[\\s;]*$", FLAGS);
    private static final Pattern SHOW_STORAGE = Pattern.compile(
            "^\\s*SHOW\\s+STORAGE(?:\\s+WHERE\\s+(.*?))?[\\s;]*$", FLAGS);
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^\\s*CREATE\\s+(?:TEMPORARY\\s+)?TABLE\\b", FLAGS);
    private static final Pattern PARTITION_OPTIONS = Pattern.compile(
            "\\bBROADCAST\\b"
            + "|\\bDBPARTITION\\s+BY\\s+\\w+\\s*\\([^)]*\\)(?:\\s*DBPARTITIONS\\s+\\d+)?"
            + "|\\bTBPARTITION\\s+BY\\s+\\w+\\s*\\([^)]*\\)(?:\\s*TBPARTITIONS\\s+\\d+)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SET_GLOBAL = Pattern.compile("^\\s*SET\\s+(?:GLOBAL\\s+|@@GLOBAL\\.)(.*)$", FLAGS);
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "^\\s*(?:GLOBAL\\s+|@@GLOBAL\\.)?([A-Za-z_][\\w]*)\\s*(?::=|=)\\s*(.+?)\\s*$", FLAGS);

    private final Relay relay;

    /** Front-end parameters MariaDB has no variable for, as set by `set global`. */
    private final Map<String, String> frontEndParams = new ConcurrentHashMap<>();

    Rewriter(Relay relay) {
        this.relay = relay;
    }

    /**
     * Returns the statement to send to MariaDB instead of sql, or null to send sql unchanged.
     *
     * @param sql      COM_QUERY text, ISO-8859-1 decoded
     * @param database the client's current database, or null
     */
    String rewrite(String sql, String database) {
        if (!worthLooking(sql)) {
            return null;
        }
        try {
            Matcher hint = HINT.matcher(sql);
            if (hint.matches()) {
                List<String> pairs = sessionPairs(hint.group(1));
                String statement = hint.group(2);
                String rewritten = rewriteStatement(statement, database, pairs);
                return rewritten != null ? rewritten : withPairs(statement, pairs);
            }
            return rewriteStatement(sql, database, List.of());
        } catch (SQLException e) {
            // The side connection failed; MariaDB then answers the statement as it is.
            Relay.log("side connection failed: " + e.getMessage());
            return null;
        }
    }

    private static boolean worthLooking(String sql) {
        int i = 0;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        String head = sql.substring(i, Math.min(sql.length(), i + 8)).toLowerCase(Locale.ROOT);
        return head.startsWith("/*+") || head.startsWith("create") || head.startsWith("show")
                || head.startsWith("set") || head.startsWith("explain");
    }

    /** Rewrites one statement whose hint pairs are already known; null when nothing changes. */
    private String rewriteStatement(String sql, String database, List<String> pairs) throws SQLException {
        Matcher m = EXPLAIN.matcher(sql);
        if (m.matches()) {
            return explain(m.group(1), database, pairs);
        }
        String plain = rewritePlain(sql);
        if (plain == null) {
            return null;
        }
        return withPairs(plain, pairs);
    }

    private static String withPairs(String statement, List<String> pairs) {
        if (pairs.isEmpty()) {
            return statement;
        }
        return "SET STATEMENT " + String.join(", ", pairs) + " FOR " + statement;
    }

    private String rewritePlain(String sql) throws SQLException {
        Matcher m = CREATE_DB.matcher(sql);
        if (m.matches()) {
            return createDatabase(m.group(1), m.group(3));
        }
        m = SHOW_CREATE_DB.matcher(sql);
        if (m.matches()) {
            return showCreateDatabase(unquote(m.group(1)));
        }
        m = SHOW_STORAGE.matcher(sql);
        if (m.matches()) {
            return showStorage(m.group(1));
        }
        if (CREATE_TABLE.matcher(sql).find()) {
            return createTable(sql);
        }
        if (SET_GLOBAL.matcher(sql).find()) {
            return setGlobal(sql);
        }
        return null;
    }

    // ---- create database ... mode = X / show create database X ----

    private static String createDatabase(String head, String options) {
        Matcher mode = DB_MODE.matcher(options);
        if (!mode.find()) {
            return null;
        }
        String rest = options.substring(0, mode.start()) + options.substring(mode.end());
        String name = mode.group(1).toLowerCase(Locale.ROOT);
        if (name.equals("mysql")) {
            return head + rest;
        }
        return head + rest + " COMMENT 'mode=" + name + "'";
    }

    /**
     * Answers from information_schema when a mode is recorded for the database; otherwise MariaDB
     * answers the statement itself (including its error for a missing database).
     */
    private String showCreateDatabase(String name) throws SQLException {
        String decoded = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        String mode = null;
        try (Connection conn = relay.adminConnection(null);
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT SCHEMA_COMMENT FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, decoded);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null && rs.getString(1).startsWith("mode=")) {
                    mode = rs.getString(1).substring("mode=".length());
                }
            }
        }
        if (mode == null) {
            return null;
        }
        return "SELECT SCHEMA_NAME AS `Database`, CONCAT('CREATE DATABASE `', REPLACE(SCHEMA_NAME, '`', '``'),"
                + " '` /*!40100 DEFAULT CHARACTER SET ', DEFAULT_CHARACTER_SET_NAME,"
                + " ' COLLATE ', DEFAULT_COLLATION_NAME, ' */ MODE = ', QUOTE(SUBSTRING(SCHEMA_COMMENT, 6)))"
                + " AS `Create Database` FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = " + literal(decoded);
    }

    // ---- SHOW STORAGE ----

    /**
     * One META_DB row and one MASTER row, both the MariaDB behind the relay; address and version
     * are computed by MariaDB itself.
     */
    private String showStorage(String where) {
        String address = "CONCAT(" + literal(relay.backendHost) + ", ':', @@port)";
        String dbCount = "(SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME NOT IN"
                + " ('information_schema', 'mysql', 'performance_schema', 'sys'))";
        String rows = "SELECT 'relay-meta-db' AS STORAGE_INST_ID, " + address + " AS LEADER_NODE,"
                + " 'true' AS IS_HEALTHY, 'META_DB' AS INST_KIND, 1 AS DB_COUNT, 1 AS GROUP_COUNT,"
                + " '0' AS STATUS, 'false' AS DELETABLE, '1' AS REPLICAS, VERSION() AS VERSION"
                + " UNION ALL SELECT 'relay-dn-0', " + address + ", 'true', 'MASTER', " + dbCount + ", "
                + dbCount + ", '0', 'false', '1', VERSION()";
        String sql = "SELECT * FROM (" + rows + ") AS storage";
        return where == null ? sql : sql + " WHERE " + where;
    }

    // ---- CREATE TABLE ... broadcast / dbpartition by ... ----

    /** Drops the partition options that follow the column list, outside quoted text. */
    private static String createTable(String sql) {
        int end = columnListEnd(sql);
        if (end < 0) {
            return null;
        }
        StringBuilder tail = new StringBuilder();
        String options = sql.substring(end);
        int i = 0;
        while (i < options.length()) {
            char c = options.charAt(i);
            if (c == '\'' || c == '"') {
                int close = quoteEnd(options, i);
                tail.append(options, i, close);
                i = close;
            } else {
                int next = i;
                while (next < options.length() && options.charAt(next) != '\'' && options.charAt(next) != '"') {
                    next++;
                }
                tail.append(PARTITION_OPTIONS.matcher(options.substring(i, next)).replaceAll(" "));
                i = next;
            }
        }
        String rewritten = sql.substring(0, end) + tail;
        return rewritten.equals(sql) ? null : rewritten;
    }

    /** Index just after the parenthesis closing the column list, or -1. */
    private static int columnListEnd(String sql) {
        int depth = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = quoteEnd(sql, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
            i++;
        }
        return -1;
    }

    /** Index just after the quoted text starting at start. */
    private static int quoteEnd(String s, int start) {
        char q = s.charAt(start);
        int i = start + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && q != '`') {
                i += 2;
                continue;
            }
            if (c == q) {
                if (i + 1 < s.length() && s.charAt(i + 1) == q) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    // ---- set global ----

    /**
     * Handles a command made only of `set global` statements. Names MariaDB knows go into one
     * SET GLOBAL; the others are kept here, and MariaDB then answers `DO 0` with OK.
     */
    private String setGlobal(String sql) throws SQLException {
        List<String[]> assignments = new ArrayList<>();
        for (String statement : split(sql, ';')) {
            if (statement.isBlank()) {
                continue;
            }
            Matcher m = SET_GLOBAL.matcher(statement);
            if (!m.matches()) {
                return null;
            }
            for (String part : split(m.group(1), ',')) {
                Matcher a = ASSIGNMENT.matcher(part);
                if (!a.matches()) {
                    return null;
                }
                assignments.add(new String[] {a.group(1), a.group(2)});
            }
        }
        if (assignments.isEmpty()) {
            return null;
        }
        Set<String> known = knownVariables("GLOBAL_VARIABLES", assignments.stream().map(a -> a[0]).toList());
        List<String> forMariaDb = new ArrayList<>();
        for (String[] a : assignments) {
            if (known.contains(a[0].toUpperCase(Locale.ROOT))) {
                forMariaDb.add("GLOBAL " + a[0] + " = " + a[1]);
            } else {
                frontEndParams.put(a[0].toUpperCase(Locale.ROOT), a[1]);
                Relay.log("front-end parameter " + a[0].toUpperCase(Locale.ROOT) + " = " + a[1]);
            }
        }
        return forMariaDb.isEmpty() ? "DO 0" : "SET " + String.join(", ", forMariaDb);
    }

    // ---- hints ----

    /** The cmd_extra pairs of a hint that name MariaDB session variables, as `name=value`. */
    private List<String> sessionPairs(String hintBody) throws SQLException {
        Matcher extra = CMD_EXTRA.matcher(hintBody);
        if (!extra.find()) {
            return List.of();
        }
        List<String[]> pairs = new ArrayList<>();
        Matcher p = PAIR.matcher(extra.group(1));
        while (p.find()) {
            pairs.add(new String[] {p.group(1), p.group(2)});
        }
        if (pairs.isEmpty()) {
            return List.of();
        }
        Set<String> known = knownVariables("SESSION_VARIABLES", pairs.stream().map(a -> a[0]).toList());
        List<String> result = new ArrayList<>();
        for (String[] pair : pairs) {
            if (known.contains(pair[0].toUpperCase(Locale.ROOT))) {
                result.add(pair[0] + "=" + pair[1]);
            }
        }
        return result;
    }

    /** Upper-case names among the given ones that MariaDB lists in the information_schema table. */
    private Set<String> knownVariables(String table, List<String> names) throws SQLException {
        Set<String> known = new HashSet<>();
        String marks = String.join(",", names.stream().map(n -> "?").toList());
        try (Connection conn = relay.adminConnection(null);
             PreparedStatement ps = conn.prepareStatement("SELECT VARIABLE_NAME FROM information_schema."
                     + table + " WHERE VARIABLE_NAME IN (" + marks + ")")) {
            for (int i = 0; i < names.size(); i++) {
                ps.setString(i + 1, names.get(i).toUpperCase(Locale.ROOT));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    known.add(rs.getString(1).toUpperCase(Locale.ROOT));
                }
            }
        }
        return known;
    }

    // ---- EXPLAIN ----

    /**
     * Asks MariaDB for the plan over the side connection and answers the plan text as a SELECT of
     * literals. If MariaDB cannot explain the query, the EXPLAIN goes to MariaDB as it is so the
     * client gets MariaDB's error.
     */
    private String explain(String query, String database, List<String> pairs) {
        String decoded = new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        List<String> lines;
        try (Connection conn = relay.adminConnection(database)) {
            if (!pairs.isEmpty()) {
                // Session variables of the fresh side connection rather than SET STATEMENT, which
                // would shift MariaDB's select numbering and so change the text of the same plan.
                try (Statement st = conn.createStatement()) {
                    st.execute("SET " + String.join(", ", pairs));
                }
            }
            lines = PlanText.explain(conn, "EXPLAIN " + decoded);
        } catch (SQLException e) {
            Relay.log("plan not available (" + e.getMessage() + "), MariaDB answers the EXPLAIN");
            return withPairs("EXPLAIN " + query, pairs);
        }
        lines.add("HitCache:false");
        StringBuilder sb = new StringBuilder("SELECT ").append(literal(lines.get(0)))
                .append(" AS `LOGICAL EXECUTIONPLAN`");
        for (String line : lines.subList(1, lines.size())) {
            sb.append(" UNION ALL SELECT ").append(literal(line));
        }
        return sb.toString();
    }

    // ---- helpers ----

    /** A string literal that reads the same whatever sql_mode says about backslashes. */
    static String literal(String s) {
        StringBuilder hex = new StringBuilder("CONVERT(X'");
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.append("' USING utf8mb4)").toString();
    }

    private static String unquote(String name) {
        if (name.startsWith("`")) {
            return name.substring(1, name.length() - 1).replace("``", "`");
        }
        return name;
    }

    /** Splits on sep outside quotes and parentheses. */
    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = quoteEnd(s, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == sep && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
            i++;
        }
        parts.add(s.substring(start));
        return parts;
    }
}
