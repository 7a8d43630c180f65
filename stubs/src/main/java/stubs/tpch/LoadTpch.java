/*
 * Stand-in for the TPC-H kit's bulk loader (load_tpch.sh): generates the TPC-H data of the given
 * scale factor with the io.trino.tpch generator and loads all eight tables into the target database
 * of TPCH_HOME/conn-params.conf (LOAD DATA LOCAL INFILE from memory, in chunks), using the
 * parallelism recorded by configure_load.sh. Tables are emptied first so a load can be repeated;
 * progress lines go to stdout.
 */
package stubs.tpch;

import io.trino.tpch.TpchEntity;
import io.trino.tpch.TpchTable;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class LoadTpch {
    /** Rows sent per LOAD DATA statement. */
    private static final int CHUNK_ROWS = 50000;

    /** One slice of one table: generator part {@code part} of {@code parts}. */
    private record Slice(TpchTable<?> table, int part, int parts) {
    }

    private static final Map<String, AtomicLong> LOADED = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> SLICES_LEFT = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: load_tpch.sh <scaleFactor>");
            System.exit(2);
        }
        double scaleFactor = Double.parseDouble(args[0].trim());
        if (!(scaleFactor > 0)) {
            System.err.println("scale factor must be positive: " + args[0]);
            System.exit(2);
        }
        TpchConn.exitWithParent();
        TpchConn conn = TpchConn.load();
        int parallelism = ConfigureLoad.read();
        System.out.printf("Loading TPC-H SF%s into %s:%s/%s with %d threads%n",
            args[0].trim(), conn.host, conn.port, conn.db, parallelism);

        try (Connection c = conn.open(""); Statement stmt = c.createStatement()) {
            for (TpchTable<?> table : TpchTable.getTables()) {
                stmt.execute("TRUNCATE TABLE " + TpchConn.quote(table.getTableName()));
            }
        }

        List<Slice> slices = new ArrayList<>();
        for (TpchTable<?> table : TpchTable.getTables()) {
            String name = table.getTableName();
            // Slices per table follow its size: lineitem is about 4x orders and 7x partsupp.
            int parts = switch (name) {
                case "lineitem" -> parallelism * 4;
                case "orders", "partsupp" -> parallelism * 2;
                case "nation", "region" -> 1;
                default -> parallelism;
            };
            parts = Math.max(1, Math.min(parts, (int) Math.ceil(scaleFactor * 200)));
            LOADED.put(name, new AtomicLong());
            SLICES_LEFT.put(name, new AtomicInteger(parts));
            for (int part = 1; part <= parts; part++) {
                slices.add(new Slice(table, part, parts));
            }
        }
        // Big slices first keeps the threads busy until the end.
        Collections.sort(slices, (a, b) -> Integer.compare(weight(b), weight(a)));

        long start = System.nanoTime();
        ExecutorService pool = Executors.newFixedThreadPool(parallelism);
        List<Future<?>> futures = new ArrayList<>();
        for (Slice slice : slices) {
            futures.add(pool.submit(() -> {
                loadSlice(conn, slice, scaleFactor);
                return null;
            }));
        }
        pool.shutdown();
        long total = 0;
        try {
            while (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                printProgress(start);
            }
            for (Future<?> f : futures) {
                f.get();
            }
        } catch (Exception e) {
            pool.shutdownNow();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            System.out.println("Load failed: " + cause);
            System.err.println("Load failed: " + cause);
            System.exit(1);
        }
        for (AtomicLong n : LOADED.values()) {
            total += n.get();
        }
        System.out.printf("TPC-H SF%s loaded: %d rows in %.1f s%n",
            args[0].trim(), total, (System.nanoTime() - start) / 1e9);
    }

    private static int weight(Slice s) {
        return switch (s.table().getTableName()) {
            case "lineitem" -> 6000 / s.parts();
            case "orders" -> 1500 / s.parts();
            case "partsupp" -> 800 / s.parts();
            case "part" -> 200 / s.parts();
            case "customer" -> 150 / s.parts();
            default -> 10 / s.parts();
        };
    }

    private static void printProgress(long start) {
        StringBuilder sb = new StringBuilder(String.format("[%5.0fs]", (System.nanoTime() - start) / 1e9));
        long total = 0;
        for (TpchTable<?> table : TpchTable.getTables()) {
            long n = LOADED.get(table.getTableName()).get();
            total += n;
            sb.append(' ').append(table.getTableName()).append('=').append(n);
        }
        sb.append(String.format(" total=%d rows (%.0f rows/s)", total,
            total / ((System.nanoTime() - start) / 1e9)));
        System.out.println(sb);
    }

    @SuppressWarnings("unchecked")
    private static void loadSlice(TpchConn conn, Slice slice, double scaleFactor) throws Exception {
        String name = slice.table().getTableName();
        // toLine() gives the columns in table order, each followed by '|', so a row ends in "|\n".
        String sql = "LOAD DATA LOCAL INFILE 'tpch-" + name + ".tbl' INTO TABLE " + TpchConn.quote(name)
            + " CHARACTER SET latin1 FIELDS TERMINATED BY '|' ESCAPED BY '' LINES TERMINATED BY '|\\n'";
        AtomicLong loaded = LOADED.get(name);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream(CHUNK_ROWS * 160);
        try (Connection c = conn.open("&allowLoadLocalInfile=true");
             Statement stmt = c.createStatement()) {
            JdbcStatement loader = stmt.unwrap(JdbcStatement.class);
            int rows = 0;
            for (TpchEntity row : ((TpchTable<TpchEntity>) slice.table())
                    .createGenerator(scaleFactor, slice.part(), slice.parts())) {
                chunk.write(row.toLine().getBytes(StandardCharsets.ISO_8859_1));
                chunk.write('\n');
                if (++rows == CHUNK_ROWS) {
                    loadChunk(loader, sql, chunk, rows, loaded);
                    rows = 0;
                }
            }
            if (rows > 0) {
                loadChunk(loader, sql, chunk, rows, loaded);
            }
        }
        if (SLICES_LEFT.get(name).decrementAndGet() == 0) {
            System.out.printf("Table %s loaded: %d rows%n", name, loaded.get());
        }
    }

    /** Streams one chunk of rows to the server as the LOCAL file of a LOAD DATA statement. */
    private static void loadChunk(JdbcStatement loader, String sql, ByteArrayOutputStream chunk, int rows,
                                  AtomicLong loaded) throws Exception {
        loader.setLocalInfileInputStream(new ByteArrayInputStream(chunk.toByteArray()));
        long done = loader.executeLargeUpdate(sql);
        if (done != rows) {
            throw new IllegalStateException("LOAD DATA took " + done + " of " + rows + " rows: " + sql);
        }
        loaded.addAndGet(rows);
        chunk.reset();
    }
}
