// Stand-in for the TPC-C kit's runDatabaseBuild.sh: creates the bmsql_* tables with the partition
// clause of the configured mode and loads the TPC-C initial population for the configured
// warehouse range with loadWorkers threads, using batched inserts.
package stubs.tpcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class DatabaseBuild {
    private static final int BATCH = 1000;
    static final int ITEMS = 100_000;
    static final int DISTRICTS = 10;
    static final int CUSTOMERS = 3000;
    static final int ORDERS = 3000;
    static final int FIRST_NEW_ORDER = 2101;

    private final Props props;
    private final AtomicLong rows = new AtomicLong();
    private Rand rand;

    private DatabaseBuild(Props props) {
        this.props = props;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            Configure.fail("usage: runDatabaseBuild.sh <conf>");
        }
        Kit.recordPid();
        try {
            new DatabaseBuild(new Props(args[0])).build();
        } catch (Exception e) {
            Kit.log("ERROR", "Load failed: " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void build() throws Exception {
        int warehouses = props.getInt("warehouses", 1);
        int workers = props.getInt("loadWorkers", 4);
        String mode = props.get("dbMode", "MYSQL").toUpperCase();
        int partitions = props.getInt("partitions", 0);
        int start = props.getInt("startWarehouse", 1);
        int end = props.getInt("endWarehouse", warehouses);
        long t0 = System.currentTimeMillis();
        Kit.info(String.format("Loading warehouses %d..%d of %d with %d worker(s), mode %s, partitions %d",
            start, end, warehouses, workers, mode, partitions));

        boolean loadItems;
        try (Connection conn = props.connect(); Statement st = conn.createStatement()) {
            // A load from the first warehouse builds the schema anew; a later range adds to it.
            boolean fresh = start == 1;
            if (fresh) {
                for (String t : Schema.TABLES) {
                    st.execute("DROP TABLE IF EXISTS " + t);
                }
            }
            for (String ddl : Schema.createTables(mode, partitions, !fresh)) {
                st.execute(ddl);
            }
            Kit.info("Tables created: " + String.join(", ", Schema.TABLES));
            rand = configConstants(conn, warehouses);
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM bmsql_item")) {
                rs.next();
                loadItems = rs.getInt(1) == 0;
            }
        }

        ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();
        if (loadItems) {
            jobs.add(new Job("items", 0, 0, this::loadItems));
        }
        for (int w = start; w <= end; w++) {
            jobs.add(new Job("warehouse and stock", w, 0, this::loadWarehouse));
            for (int d = 1; d <= DISTRICTS; d++) {
                jobs.add(new Job("customers and history", w, d, this::loadCustomers));
                jobs.add(new Job("orders", w, d, this::loadOrders));
            }
        }
        int total = jobs.size();
        AtomicReference<Exception> failure = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 1; i <= workers; i++) {
            Thread t = new Thread(() -> work(jobs, total, failure), String.format("Worker-%03d", i));
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        Kit.info(String.format("Load done: %d rows in %.1f s", rows.get(),
            (System.currentTimeMillis() - t0) / 1000.0));
    }

    /** Keeps the NURand constants of an earlier load, so that later ranges share them. */
    private Rand configConstants(Connection conn, int warehouses) throws SQLException {
        Rand r = Rand.newLoadConstants();
        String[][] defaults = {{"nURandCLast", String.valueOf(r.cLast)}, {"nURandCC_ID", String.valueOf(r.cId)},
            {"nURandCI_ID", String.valueOf(r.iId)}};
        try (PreparedStatement ins = conn.prepareStatement(
            "INSERT IGNORE INTO bmsql_config (cfg_name, cfg_value) VALUES (?, ?)")) {
            for (String[] kv : defaults) {
                ins.setString(1, kv[0]);
                ins.setString(2, kv[1]);
                ins.executeUpdate();
            }
        }
        try (PreparedStatement up = conn.prepareStatement(
            "INSERT INTO bmsql_config (cfg_name, cfg_value) VALUES ('warehouses', ?)"
                + " ON DUPLICATE KEY UPDATE cfg_value = VALUES(cfg_value)")) {
            up.setString(1, String.valueOf(warehouses));
            up.executeUpdate();
        }
        return Benchmark.readConstants(conn, false);
    }

    private void work(ConcurrentLinkedQueue<Job> jobs, int total, AtomicReference<Exception> failure) {
        try (Connection conn = props.connect()) {
            conn.setAutoCommit(false);
            Job job;
            while (failure.get() == null && (job = jobs.poll()) != null) {
                long n = job.loader.load(conn, job.w, job.d);
                conn.commit();
                rows.addAndGet(n);
                Kit.info(String.format("Loaded %s%s%s: %d rows (%d of %d jobs left)", job.name,
                    job.w > 0 ? " of warehouse " + job.w : "", job.d > 0 ? " district " + job.d : "", n, jobs.size(),
                    total));
            }
        } catch (Exception e) {
            failure.compareAndSet(null, e);
        }
    }

    private interface Loader {
        long load(Connection conn, int w, int d) throws SQLException;
    }

    private static final class Job {
        final String name;
        final int w;
        final int d;
        final Loader loader;

        Job(String name, int w, int d, Loader loader) {
            this.name = name;
            this.w = w;
            this.d = d;
            this.loader = loader;
        }
    }

    /** Adds a row to the batch, sending and committing every BATCH rows. */
    private static void add(Connection conn, PreparedStatement ps, long n) throws SQLException {
        ps.addBatch();
        if (n % BATCH == 0) {
            ps.executeBatch();
            conn.commit();
        }
    }

    private long loadItems(Connection conn, int w, int d) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
            "INSERT INTO bmsql_item (i_id, i_name, i_price, i_data, i_im_id) VALUES (?, ?, ?, ?, ?)")) {
            for (int i = 1; i <= ITEMS; i++) {
                ps.setInt(1, i);
                ps.setString(2, Rand.aString(14, 24));
                ps.setDouble(3, Rand.money(1.00, 100.00));
                ps.setString(4, Rand.dataWithOriginal());
                ps.setInt(5, Rand.between(1, 10000));
                add(conn, ps, i);
            }
            ps.executeBatch();
        }
        return ITEMS;
    }

    private long loadWarehouse(Connection conn, int w, int d0) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bmsql_warehouse (w_id, w_ytd, w_tax, w_name,"
            + " w_street_1, w_street_2, w_city, w_state, w_zip) VALUES (?, 300000.00, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setInt(1, w);
            ps.setDouble(2, Rand.between(0, 2000) / 10000.0);
            ps.setString(3, Rand.aString(6, 10));
            address(ps, 4);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bmsql_district (d_w_id, d_id, d_ytd, d_tax,"
            + " d_next_o_id, d_name, d_street_1, d_street_2, d_city, d_state, d_zip)"
            + " VALUES (?, ?, 30000.00, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (int d = 1; d <= DISTRICTS; d++) {
                ps.setInt(1, w);
                ps.setInt(2, d);
                ps.setDouble(3, Rand.between(0, 2000) / 10000.0);
                ps.setInt(4, ORDERS + 1);
                ps.setString(5, Rand.aString(6, 10));
                address(ps, 6);
                ps.addBatch();
            }
            ps.executeBatch();
        }
        StringBuilder sql = new StringBuilder("INSERT INTO bmsql_stock (s_w_id, s_i_id, s_quantity, s_ytd,"
            + " s_order_cnt, s_remote_cnt, s_data");
        for (int d = 1; d <= DISTRICTS; d++) {
            sql.append(String.format(", s_dist_%02d", d));
        }
        sql.append(") VALUES (?, ?, ?, 0, 0, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 1; i <= ITEMS; i++) {
                ps.setInt(1, w);
                ps.setInt(2, i);
                ps.setInt(3, Rand.between(10, 100));
                ps.setString(4, Rand.dataWithOriginal());
                for (int d = 1; d <= DISTRICTS; d++) {
                    ps.setString(4 + d, Rand.aString(24, 24));
                }
                add(conn, ps, i);
            }
            ps.executeBatch();
        }
        return 1 + DISTRICTS + ITEMS;
    }

    /** street 1, street 2, city, state, zip from parameter index i on. */
    private static void address(PreparedStatement ps, int i) throws SQLException {
        ps.setString(i, Rand.aString(10, 20));
        ps.setString(i + 1, Rand.aString(10, 20));
        ps.setString(i + 2, Rand.aString(10, 20));
        ps.setString(i + 3, Rand.state());
        ps.setString(i + 4, Rand.zip());
    }

    private long loadCustomers(Connection conn, int w, int d) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (PreparedStatement c = conn.prepareStatement("INSERT INTO bmsql_customer (c_w_id, c_d_id, c_id,"
            + " c_discount, c_credit, c_last, c_first, c_credit_lim, c_balance, c_ytd_payment, c_payment_cnt,"
            + " c_delivery_cnt, c_street_1, c_street_2, c_city, c_state, c_zip, c_phone, c_since, c_middle, c_data)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, 50000.00, -10.00, 10.00, 1, 0, ?, ?, ?, ?, ?, ?, ?, 'OE', ?)");
             PreparedStatement h = conn.prepareStatement("INSERT INTO bmsql_history (h_c_id, h_c_d_id, h_c_w_id,"
                 + " h_d_id, h_w_id, h_date, h_amount, h_data) VALUES (?, ?, ?, ?, ?, ?, 10.00, ?)")) {
            for (int id = 1; id <= CUSTOMERS; id++) {
                c.setInt(1, w);
                c.setInt(2, d);
                c.setInt(3, id);
                c.setDouble(4, Rand.between(0, 5000) / 10000.0);
                c.setString(5, Rand.between(1, 10) == 1 ? "BC" : "GC");
                c.setString(6, Rand.lastName(id <= 1000 ? id - 1 : rand.nuRand(255, 0, 999)));
                c.setString(7, Rand.aString(8, 16));
                address(c, 8);
                c.setString(13, Rand.nString(16, 16));
                c.setTimestamp(14, now);
                c.setString(15, Rand.aString(300, 500));
                h.setInt(1, id);
                h.setInt(2, d);
                h.setInt(3, w);
                h.setInt(4, d);
                h.setInt(5, w);
                h.setTimestamp(6, now);
                h.setString(7, Rand.aString(12, 24));
                c.addBatch();
                h.addBatch();
                if (id % BATCH == 0) {
                    c.executeBatch();
                    h.executeBatch();
                    conn.commit();
                }
            }
            c.executeBatch();
            h.executeBatch();
        }
        return 2L * CUSTOMERS;
    }

    private long loadOrders(Connection conn, int w, int d) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Integer> customers = new ArrayList<>();
        for (int c = 1; c <= CUSTOMERS; c++) {
            customers.add(c);
        }
        Collections.shuffle(customers);
        long n = 0;
        try (PreparedStatement o = conn.prepareStatement("INSERT INTO bmsql_oorder (o_w_id, o_d_id, o_id, o_c_id,"
            + " o_carrier_id, o_ol_cnt, o_all_local, o_entry_d) VALUES (?, ?, ?, ?, ?, ?, 1, ?)");
             PreparedStatement ol = conn.prepareStatement("INSERT INTO bmsql_order_line (ol_w_id, ol_d_id, ol_o_id,"
                 + " ol_number, ol_i_id, ol_delivery_d, ol_amount, ol_supply_w_id, ol_quantity, ol_dist_info)"
                 + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 5, ?)");
             PreparedStatement no = conn.prepareStatement(
                 "INSERT INTO bmsql_new_order (no_w_id, no_d_id, no_o_id) VALUES (?, ?, ?)")) {
            for (int id = 1; id <= ORDERS; id++) {
                boolean delivered = id < FIRST_NEW_ORDER;
                int lines = Rand.between(5, 15);
                o.setInt(1, w);
                o.setInt(2, d);
                o.setInt(3, id);
                o.setInt(4, customers.get(id - 1));
                if (delivered) {
                    o.setInt(5, Rand.between(1, 10));
                } else {
                    o.setNull(5, java.sql.Types.INTEGER);
                }
                o.setInt(6, lines);
                o.setTimestamp(7, now);
                o.addBatch();
                for (int l = 1; l <= lines; l++) {
                    ol.setInt(1, w);
                    ol.setInt(2, d);
                    ol.setInt(3, id);
                    ol.setInt(4, l);
                    ol.setInt(5, Rand.between(1, ITEMS));
                    ol.setTimestamp(6, delivered ? now : null);
                    ol.setDouble(7, delivered ? 0.00 : Rand.money(0.01, 9999.99));
                    ol.setInt(8, w);
                    ol.setString(9, Rand.aString(24, 24));
                    ol.addBatch();
                }
                n += 1 + lines;
                if (!delivered) {
                    no.setInt(1, w);
                    no.setInt(2, d);
                    no.setInt(3, id);
                    no.addBatch();
                    n++;
                }
                if (id % 100 == 0) {
                    o.executeBatch();
                    ol.executeBatch();
                    no.executeBatch();
                    conn.commit();
                }
            }
            o.executeBatch();
            ol.executeBatch();
            no.executeBatch();
        }
        return n;
    }
}
