/*
 * Stand-in for the TPC-H kit's analyze_table.sh: runs ANALYZE TABLE on the eight TPC-H tables of
 * the target database in TPCH_HOME/conn-params.conf and prints each result.
 */
package stubs.tpch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public final class AnalyzeTable {
    public static void main(String[] args) throws Exception {
        TpchConn conn = TpchConn.load();
        try (Connection c = conn.open(""); Statement stmt = c.createStatement()) {
            for (String table : TpchConn.TABLES) {
                boolean failed = false;
                try (ResultSet rs = stmt.executeQuery("ANALYZE TABLE " + TpchConn.quote(table))) {
                    while (rs.next()) {
                        String type = rs.getString(3);
                        String text = rs.getString(4);
                        failed |= "error".equalsIgnoreCase(type);
                        System.out.printf("Analyze %s: %s %s%n", table, type, text);
                    }
                }
                if (failed) {
                    System.err.println("ANALYZE TABLE " + table + " failed");
                    System.exit(1);
                }
            }
        }
    }
}
