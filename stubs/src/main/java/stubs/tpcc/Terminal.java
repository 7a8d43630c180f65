// Stand-in for the TPC-C kit's terminal: one connection that runs transactions of the TPC-C mix
// against its home warehouse until the run ends, as plain SQL or by calling the stored
// procedures, retrying a transaction that lost a deadlock or a lock wait.
package stubs.tpcc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Terminal implements Runnable {
    private static final int MAX_RETRIES = 10;
    private static final int MAX_LOGGED_ERRORS = 20;

    private final Benchmark bench;
    private final int w;
    private Connection conn;
    private final Map<String, PreparedStatement> statements = new HashMap<>();

    /** The New-Order rolled back on purpose (unused item number), as the mix requires for 1 in 100. */
    private static final class IntendedRollback extends Exception {
        IntendedRollback() {
            super("Item number is not valid", null, false, false);
        }
    }

    Terminal(Benchmark bench, int homeWarehouse, Connection conn) throws SQLException {
        this.bench = bench;
        this.w = homeWarehouse;
        this.conn = conn;
        conn.setAutoCommit(false);
    }

    @Override
    public void run() {
        try {
            while (!bench.stopped) {
                Benchmark.Type type = Benchmark.Type.pick();
                long startMs = System.currentTimeMillis();
                long t0 = System.nanoTime();
                String outcome = execute(type);
                if (outcome != null) {
                    bench.counts.incrementAndGet(type.ordinal());
                    bench.record(type, startMs, (System.nanoTime() - t0) / 1e6, outcome);
                }
            }
        } finally {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // the run is over
            }
        }
    }

    /** Runs one transaction with its retries; returns "ok", "rollback", or null when it failed. */
    private String execute(Benchmark.Type type) {
        for (int attempt = 0; ; attempt++) {
            try {
                switch (type) {
                    case NEW_ORDER: newOrder(); break;
                    case PAYMENT: payment(); break;
                    case ORDER_STATUS: orderStatus(); break;
                    case DELIVERY: delivery(); break;
                    default: stockLevel(); break;
                }
                conn.commit();
                return "ok";
            } catch (IntendedRollback e) {
                rollback();
                bench.rollbacks.incrementAndGet();
                return "rollback";
            } catch (SQLException e) {
                rollback();
                boolean conflict = "40001".equals(e.getSQLState()) || e.getErrorCode() == 1205
                    || e.getErrorCode() == 1213;
                if (conflict && attempt < MAX_RETRIES && !bench.stopped) {
                    bench.retries.incrementAndGet();
                    continue;
                }
                if (bench.errors.incrementAndGet() <= MAX_LOGGED_ERRORS) {
                    System.err.println(Thread.currentThread().getName() + " " + type.label + " failed: " + e);
                }
                reconnectIfBroken();
                return null;
            }
        }
    }

    private void rollback() {
        try {
            conn.rollback();
        } catch (SQLException ignored) {
            // a broken connection is replaced below
        }
    }

    private void reconnectIfBroken() {
        try {
            if (conn.isValid(2) || bench.stopped) {
                return;
            }
            conn.close();
        } catch (SQLException ignored) {
            // replaced below
        }
        try {
            conn = bench.props.connect();
            conn.setAutoCommit(false);
            statements.clear();
        } catch (SQLException e) {
            System.err.println(Thread.currentThread().getName() + " cannot reconnect: " + e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private PreparedStatement ps(String sql, Object... params) throws SQLException {
        PreparedStatement ps = statements.get(sql);
        if (ps == null) {
            ps = conn.prepareStatement(sql);
            statements.put(sql, ps);
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private int update(String sql, Object... params) throws SQLException {
        return ps(sql, params).executeUpdate();
    }

    /** First row's columns, or null when there is none. */
    private Object[] one(String sql, Object... params) throws SQLException {
        try (ResultSet rs = ps(sql, params).executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        }
    }

    private int rows(String sql, Object... params) throws SQLException {
        int n = 0;
        try (ResultSet rs = ps(sql, params).executeQuery()) {
            while (rs.next()) {
                n++;
            }
        }
        return n;
    }

    /** Calls a procedure and reads all it returns. */
    private void call(String sql, Object... params) throws SQLException {
        PreparedStatement ps = ps(sql, params);
        boolean isResult = ps.execute();
        while (true) {
            if (isResult) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        rs.getObject(1);
                    }
                }
            } else if (ps.getUpdateCount() == -1) {
                break;
            }
            isResult = ps.getMoreResults();
        }
    }

    private int otherWarehouse() {
        int o = Rand.between(1, bench.warehouses - 1);
        return o >= w ? o + 1 : o;
    }

    private int customerByLastName(int cw, int cd, String last) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        try (ResultSet rs = ps("SELECT c_id FROM bmsql_customer WHERE c_w_id = ? AND c_d_id = ? AND c_last = ?"
            + " ORDER BY c_first", cw, cd, last).executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        if (ids.isEmpty()) {
            throw new SQLException("No customer named " + last + " in warehouse " + cw + " district " + cd);
        }
        return ids.get((ids.size() - 1) / 2);
    }

    private void newOrder() throws SQLException, IntendedRollback {
        Rand r = bench.rand;
        int d = Rand.between(1, 10);
        int c = r.nuRand(1023, 1, DatabaseBuild.CUSTOMERS);
        int n = Rand.between(5, 15);
        boolean remote = bench.warehouses > 1 && Rand.between(1, 100) <= bench.newOrderRemotePercent;
        long[] lines = new long[n];
        for (int i = 0; i < n; i++) {
            int supply = remote && (i == 0 || Rand.between(0, 1) == 1) ? otherWarehouse() : w;
            lines[i] = (long) supply << 32 | r.nuRand(8191, 1, DatabaseBuild.ITEMS);
        }
        // Stock rows are locked in (warehouse, item) order, so that terminals do not deadlock on them.
        Arrays.sort(lines);
        int[] items = new int[n];
        int[] supplies = new int[n];
        int[] qty = new int[n];
        boolean allLocal = true;
        for (int i = 0; i < n; i++) {
            supplies[i] = (int) (lines[i] >>> 32);
            items[i] = (int) lines[i];
            qty[i] = Rand.between(1, 10);
            allLocal &= supplies[i] == w;
        }
        if (Rand.between(1, 100) == 1) {
            items[n - 1] = DatabaseBuild.ITEMS + 1;
        }
        if (bench.useProcedures) {
            try {
                call("CALL bmsql_proc_new_order(?, ?, ?, ?, ?, ?, ?, ?)", w, d, c, n, allLocal ? 1 : 0,
                    Benchmark.join(items, n), Benchmark.join(supplies, n), Benchmark.join(qty, n));
            } catch (SQLException e) {
                if ("45000".equals(e.getSQLState())) {
                    throw new IntendedRollback();
                }
                throw e;
            }
            return;
        }
        one("SELECT w_tax FROM bmsql_warehouse WHERE w_id = ?", w);
        Object[] dist = one("SELECT d_tax, d_next_o_id FROM bmsql_district WHERE d_w_id = ? AND d_id = ? FOR UPDATE",
            w, d);
        int oId = ((Number) dist[1]).intValue();
        update("UPDATE bmsql_district SET d_next_o_id = d_next_o_id + 1 WHERE d_w_id = ? AND d_id = ?", w, d);
        one("SELECT c_discount, c_last, c_credit FROM bmsql_customer"
            + " WHERE c_w_id = ? AND c_d_id = ? AND c_id = ?", w, d, c);
        update("INSERT INTO bmsql_oorder (o_w_id, o_d_id, o_id, o_c_id, o_carrier_id, o_ol_cnt, o_all_local,"
            + " o_entry_d) VALUES (?, ?, ?, ?, NULL, ?, ?, ?)", w, d, oId, c, n, allLocal ? 1 : 0,
            new Timestamp(System.currentTimeMillis()));
        update("INSERT INTO bmsql_new_order (no_w_id, no_d_id, no_o_id) VALUES (?, ?, ?)", w, d, oId);
        String distCol = String.format("s_dist_%02d", d);
        for (int i = 0; i < n; i++) {
            Object[] item = one("SELECT i_price, i_name, i_data FROM bmsql_item WHERE i_id = ?", items[i]);
            if (item == null) {
                throw new IntendedRollback();
            }
            Object[] stock = one("SELECT s_quantity, s_data, " + distCol + " FROM bmsql_stock"
                + " WHERE s_w_id = ? AND s_i_id = ? FOR UPDATE", supplies[i], items[i]);
            int sq = ((Number) stock[0]).intValue();
            sq = sq >= qty[i] + 10 ? sq - qty[i] : sq - qty[i] + 91;
            update("UPDATE bmsql_stock SET s_quantity = ?, s_ytd = s_ytd + ?, s_order_cnt = s_order_cnt + 1,"
                + " s_remote_cnt = s_remote_cnt + ? WHERE s_w_id = ? AND s_i_id = ?", sq, qty[i],
                supplies[i] == w ? 0 : 1, supplies[i], items[i]);
            BigDecimal amount = ((BigDecimal) item[0]).multiply(BigDecimal.valueOf(qty[i]));
            update("INSERT INTO bmsql_order_line (ol_w_id, ol_d_id, ol_o_id, ol_number, ol_i_id, ol_delivery_d,"
                + " ol_amount, ol_supply_w_id, ol_quantity, ol_dist_info) VALUES (?, ?, ?, ?, ?, NULL, ?, ?, ?, ?)",
                w, d, oId, i + 1, items[i], amount, supplies[i], qty[i], stock[2]);
        }
    }

    private void payment() throws SQLException {
        int d = Rand.between(1, 10);
        boolean remote = bench.warehouses > 1 && Rand.between(1, 100) <= bench.paymentRemotePercent;
        int cw = remote ? otherWarehouse() : w;
        int cd = remote ? Rand.between(1, 10) : d;
        boolean byName = Rand.between(1, 100) <= 60;
        int c = byName ? 0 : bench.rand.nuRand(1023, 1, DatabaseBuild.CUSTOMERS);
        String last = byName ? bench.rand.randomLastName() : "";
        BigDecimal amount = BigDecimal.valueOf(Rand.money(1.00, 5000.00)).setScale(2, RoundingMode.HALF_UP);
        if (bench.useProcedures) {
            call("CALL bmsql_proc_payment(?, ?, ?, ?, ?, ?, ?)", w, d, cw, cd, c, last, amount);
            return;
        }
        update("UPDATE bmsql_warehouse SET w_ytd = w_ytd + ? WHERE w_id = ?", amount, w);
        Object[] wh = one("SELECT w_name, w_street_1, w_street_2, w_city, w_state, w_zip FROM bmsql_warehouse"
            + " WHERE w_id = ?", w);
        update("UPDATE bmsql_district SET d_ytd = d_ytd + ? WHERE d_w_id = ? AND d_id = ?", amount, w, d);
        Object[] dist = one("SELECT d_name, d_street_1, d_street_2, d_city, d_state, d_zip FROM bmsql_district"
            + " WHERE d_w_id = ? AND d_id = ?", w, d);
        if (byName) {
            c = customerByLastName(cw, cd, last);
        }
        Object[] cust = one("SELECT c_first, c_middle, c_last, c_street_1, c_street_2, c_city, c_state, c_zip,"
            + " c_phone, c_since, c_credit, c_credit_lim, c_discount, c_balance, c_data FROM bmsql_customer"
            + " WHERE c_w_id = ? AND c_d_id = ? AND c_id = ? FOR UPDATE", cw, cd, c);
        if ("BC".equals(cust[10])) {
            String data = String.join(" ", String.valueOf(c), String.valueOf(cd), String.valueOf(cw),
                String.valueOf(d), String.valueOf(w), amount.toPlainString(), (String) cust[14]);
            update("UPDATE bmsql_customer SET c_balance = c_balance - ?, c_ytd_payment = c_ytd_payment + ?,"
                + " c_payment_cnt = c_payment_cnt + 1, c_data = ? WHERE c_w_id = ? AND c_d_id = ? AND c_id = ?",
                amount, amount, data.length() > 500 ? data.substring(0, 500) : data, cw, cd, c);
        } else {
            update("UPDATE bmsql_customer SET c_balance = c_balance - ?, c_ytd_payment = c_ytd_payment + ?,"
                + " c_payment_cnt = c_payment_cnt + 1 WHERE c_w_id = ? AND c_d_id = ? AND c_id = ?",
                amount, amount, cw, cd, c);
        }
        update("INSERT INTO bmsql_history (h_c_id, h_c_d_id, h_c_w_id, h_d_id, h_w_id, h_date, h_amount, h_data)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", c, cd, cw, d, w, new Timestamp(System.currentTimeMillis()), amount,
            wh[0] + "    " + dist[0]);
    }

    private void orderStatus() throws SQLException {
        int d = Rand.between(1, 10);
        boolean byName = Rand.between(1, 100) <= 60;
        int c = byName ? 0 : bench.rand.nuRand(1023, 1, DatabaseBuild.CUSTOMERS);
        String last = byName ? bench.rand.randomLastName() : "";
        if (bench.useProcedures) {
            call("CALL bmsql_proc_order_status(?, ?, ?, ?)", w, d, c, last);
            return;
        }
        if (byName) {
            c = customerByLastName(w, d, last);
        }
        one("SELECT c_balance, c_first, c_middle, c_last FROM bmsql_customer"
            + " WHERE c_w_id = ? AND c_d_id = ? AND c_id = ?", w, d, c);
        Object[] order = one("SELECT o_id, o_entry_d, o_carrier_id FROM bmsql_oorder"
            + " WHERE o_w_id = ? AND o_d_id = ? AND o_c_id = ? ORDER BY o_id DESC LIMIT 1", w, d, c);
        if (order != null) {
            rows("SELECT ol_i_id, ol_supply_w_id, ol_quantity, ol_amount, ol_delivery_d FROM bmsql_order_line"
                + " WHERE ol_w_id = ? AND ol_d_id = ? AND ol_o_id = ?", w, d, order[0]);
        }
    }

    private void delivery() throws SQLException {
        int carrier = Rand.between(1, 10);
        if (bench.useProcedures) {
            call("CALL bmsql_proc_delivery(?, ?)", w, carrier);
            return;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (int d = 1; d <= 10; d++) {
            Object[] no = one("SELECT no_o_id FROM bmsql_new_order WHERE no_w_id = ? AND no_d_id = ?"
                + " ORDER BY no_o_id LIMIT 1 FOR UPDATE", w, d);
            if (no == null) {
                continue;
            }
            Object oId = no[0];
            if (update("DELETE FROM bmsql_new_order WHERE no_w_id = ? AND no_d_id = ? AND no_o_id = ?", w, d, oId)
                != 1) {
                continue;
            }
            update("UPDATE bmsql_oorder SET o_carrier_id = ? WHERE o_w_id = ? AND o_d_id = ? AND o_id = ?",
                carrier, w, d, oId);
            Object[] order = one("SELECT o_c_id FROM bmsql_oorder WHERE o_w_id = ? AND o_d_id = ? AND o_id = ?",
                w, d, oId);
            update("UPDATE bmsql_order_line SET ol_delivery_d = ? WHERE ol_w_id = ? AND ol_d_id = ? AND ol_o_id = ?",
                now, w, d, oId);
            Object[] sum = one("SELECT SUM(ol_amount) FROM bmsql_order_line"
                + " WHERE ol_w_id = ? AND ol_d_id = ? AND ol_o_id = ?", w, d, oId);
            update("UPDATE bmsql_customer SET c_balance = c_balance + ?, c_delivery_cnt = c_delivery_cnt + 1"
                + " WHERE c_w_id = ? AND c_d_id = ? AND c_id = ?", sum[0], w, d, order[0]);
        }
    }

    private void stockLevel() throws SQLException {
        int d = Rand.between(1, 10);
        int threshold = Rand.between(10, 20);
        if (bench.useProcedures) {
            call("CALL bmsql_proc_stock_level(?, ?, ?)", w, d, threshold);
            return;
        }
        Object[] dist = one("SELECT d_next_o_id FROM bmsql_district WHERE d_w_id = ? AND d_id = ?", w, d);
        int next = ((Number) dist[0]).intValue();
        one("SELECT COUNT(DISTINCT s_i_id) FROM bmsql_order_line JOIN bmsql_stock"
            + " ON s_w_id = ol_w_id AND s_i_id = ol_i_id WHERE ol_w_id = ? AND ol_d_id = ?"
            + " AND ol_o_id >= ? AND ol_o_id < ? AND s_quantity < ?", w, d, next - 20, next, threshold);
    }
}
