// Stand-in for the TPC-C kit's runProcedureBuild.sh: (re)creates on the target one stored
// procedure per TPC-C transaction, which runBenchmark.sh calls when useStoredProcedure=1.
package stubs.tpcc;

import java.sql.Connection;
import java.sql.Statement;

public final class ProcedureBuild {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            Configure.fail("usage: runProcedureBuild.sh <conf>");
        }
        Props props = new Props(args[0]);
        try (Connection conn = props.connect(); Statement st = conn.createStatement()) {
            for (String name : Schema.PROCEDURES) {
                st.execute("DROP PROCEDURE IF EXISTS " + name);
            }
            for (String ddl : Schema.procedures()) {
                st.execute(ddl);
            }
        }
        Kit.info("Procedures created: " + String.join(", ", Schema.PROCEDURES));
    }
}
