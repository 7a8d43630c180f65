// Stand-in for the TPC-C kit's settings handling: reads and rewrites the props file
// (key=value lines; lines starting with '#' or '//' are comments) that TpccAccessor writes.
package stubs.tpcc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Props {
    private final Path file;
    private final List<String> lines;

    Props(String path) throws IOException {
        this.file = Paths.get(path);
        this.lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    /** The kit's home: the directory the scripts live in. */
    static Path home() {
        return Paths.get(System.getProperty("tpcc.home", ".")).toAbsolutePath().normalize();
    }

    String get(String key) {
        for (String line : lines) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    String get(String key, String dflt) {
        String v = get(key);
        return v == null || v.isEmpty() ? dflt : v;
    }

    int getInt(String key, int dflt) {
        return Integer.parseInt(get(key, String.valueOf(dflt)));
    }

    /** Replaces the key's line, or a commented-out one, or appends it. */
    void set(String key, Object value) {
        String line = key + "=" + value;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            String bare = l.startsWith("//") ? l.substring(2) : l.startsWith("#") ? l.substring(1) : l;
            if (bare.startsWith(key + "=")) {
                lines.set(i, line);
                return;
            }
        }
        lines.add(line);
    }

    /** Comments the key's line out (the kit then ignores it). */
    void unset(String key) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(key + "=")) {
                lines.set(i, "//" + lines.get(i));
            }
        }
    }

    void save() throws IOException {
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    Connection connect() throws SQLException {
        String url = get("conn");
        if (url == null) {
            throw new IllegalStateException("conn= is missing in " + file);
        }
        return DriverManager.getConnection(url, get("user", "root"), get("password", ""));
    }

    Map<String, String> snapshot(String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, get(k));
        }
        return m;
    }
}
