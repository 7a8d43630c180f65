/*
 * Stand-in for the outside balance-transfer consistency tool: reads the subset of TOML that
 * TransferAccessor writes (top-level keys, [section] headers, quoted strings, integers, booleans)
 * and the DSN form user:password@tcp(host:port)/db.
 */
package stubs.transfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransferConfig {
    /** Section name ("" for the top level) to its keys and raw values. */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    static TransferConfig load(Path file) throws IOException {
        return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    static TransferConfig parse(List<String> lines) {
        TransferConfig config = new TransferConfig();
        String section = "";
        config.sections.put(section, new HashMap<>());
        int number = 0;
        for (String raw : lines) {
            number++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                if (!line.endsWith("]")) {
                    throw new IllegalArgumentException("line " + number + ": bad section header: " + raw);
                }
                // Headers are taken as one literal name, so [a.b] is not nested and [[x]] yields a
                // section named "[x]", unlike TOML.
                section = line.substring(1, line.length() - 1).strip();
                config.sections.putIfAbsent(section, new HashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("line " + number + ": expected key = value: " + raw);
            }
            String key = line.substring(0, eq).strip();
            // A repeated key overwrites the earlier value here, whereas TOML rejects a redefined
            // key.
            config.sections.get(section).put(key, value(line.substring(eq + 1).strip(), number));
        }
        return config;
    }

    /** Unquotes a string value; bare values (numbers, booleans) lose any trailing comment. */
    private static String value(String text, int number) {
        if (text.startsWith("'")) {
            int end = text.indexOf('\'', 1);
            if (end < 0) {
                throw new IllegalArgumentException("line " + number + ": unterminated string");
            }
            return text.substring(1, end);
        }
        if (text.startsWith("\"")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    // The escaped character is kept as is, so \n gives the letter n, not the
                    // newline TOML defines.
                    sb.append(text.charAt(++i));
                } else if (c == '"') {
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("line " + number + ": unterminated string");
        }
        int hash = text.indexOf('#');
        return (hash >= 0 ? text.substring(0, hash) : text).strip();
    }

    boolean has(String section, String key) {
        return sections.containsKey(section) && sections.get(section).containsKey(key);
    }

    String string(String section, String key, String def) {
        return has(section, key) ? sections.get(section).get(key) : def;
    }

    long number(String section, String key, long def) {
        if (!has(section, key)) {
            return def;
        }
        try {
            return Long.parseLong(sections.get(section).get(key).replace("_", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not an integer: " + sections.get(section).get(key));
        }
    }

    boolean bool(String section, String key, boolean def) {
        // parseBoolean takes true in any letter case and makes all other text false, while TOML
        // allows only lowercase true or false.
        return has(section, key) ? Boolean.parseBoolean(sections.get(section).get(key)) : def;
    }

    String required(String key) {
        if (!has("", key)) {
            throw new IllegalArgumentException("missing key: " + key);
        }
        return sections.get("").get(key);
    }

    /** Opens a JDBC connection for a DSN of the form user:password@tcp(host:port)/db. */
    static Connection connect(String dsn) throws SQLException {
        int at = dsn.lastIndexOf("@tcp(");
        int close = dsn.indexOf(")/", at);
        if (at < 0 || close < 0) {
            throw new IllegalArgumentException("bad dsn, expected user:password@tcp(host:port)/db: " + dsn);
        }
        String credentials = dsn.substring(0, at);
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? credentials : credentials.substring(0, colon);
        String password = colon < 0 ? "" : credentials.substring(colon + 1);
        String address = dsn.substring(at + 5, close);
        String db = dsn.substring(close + 2);
        // Options after '?' are dropped here, whereas in this DSN form they set driver options.
        int q = db.indexOf('?');
        if (q >= 0) {
            db = db.substring(0, q);
        }
        String url = "jdbc:mysql://" + address + "/" + db
            + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000&rewriteBatchedStatements=true";
        return DriverManager.getConnection(url, user, password);
    }
}
