/*
 * Stand-in for the TPC-H kit's create_index.sh: creates the secondary indexes on the join columns
 * the 22 queries use, in the target database of TPCH_HOME/conn-params.conf. Indexes that already
 * exist are left as they are.
 */
package stubs.tpch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public final class CreateIndex {
    /** table, index name, columns. */
    static final String[][] INDEXES = {
        {"lineitem", "i_l_partkey_suppkey", "l_partkey, l_suppkey"},
        {"lineitem", "i_l_suppkey", "l_suppkey"},
        {"orders", "i_o_custkey", "o_custkey"},
        {"partsupp", "i_ps_suppkey", "ps_suppkey"},
        {"customer", "i_c_nationkey", "c_nationkey"},
        {"supplier", "i_s_nationkey", "s_nationkey"},
        {"nation", "i_n_regionkey", "n_regionkey"},
    };

    public static void main(String[] args) throws Exception {
        TpchConn.exitWithParent();
        TpchConn conn = TpchConn.load();
        try (Connection c = conn.open("");
             Statement stmt = c.createStatement();
             PreparedStatement exists = c.prepareStatement("SELECT COUNT(*) FROM information_schema.statistics"
                 + " WHERE table_schema = ? AND table_name = ? AND index_name = ?")) {
            for (String[] idx : INDEXES) {
                exists.setString(1, conn.db);
                exists.setString(2, idx[0]);
                exists.setString(3, idx[1]);
                try (ResultSet rs = exists.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        System.out.printf("Index %s on %s exists%n", idx[1], idx[0]);
                        continue;
                    }
                }
                long start = System.nanoTime();
                stmt.execute(String.format("ALTER TABLE %s ADD INDEX %s (%s)",
                    TpchConn.quote(idx[0]), TpchConn.quote(idx[1]), idx[2]));
                System.out.printf("Created index %s on %s(%s) in %.1f s%n",
                    idx[1], idx[0], idx[2], (System.nanoTime() - start) / 1e9);
            }
        }
    }
}
