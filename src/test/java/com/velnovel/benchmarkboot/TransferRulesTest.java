/*
 * Checks the transfer settings against the BenchmarkContext singleton, which every test shares.
 * Each test that needs a target swaps in a BenchmarkDbInfo pointing at a loopback port with no
 * listener, and the before/after hooks put the previous info back. Requests come from req, which
 * lays test-specific values over a fixed base. The last test reaches two non-public
 * TransferAccessor writers by reflection and compares the TOML lines they write into a temporary
 * directory.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.PrepareDataUtil;
import com.velnovel.benchmarkboot.model.bo.TransferPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TransferProperty;
import com.velnovel.benchmarkboot.service.worker.TransferAccessor;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the transfer jobs rest on: run time limits, the table options per database mode, the
 * partition count, and the TOML files the transfer tool reads.
 */
class TransferRulesTest {
    /**
     * Holds the info the context had before each test. restore puts it back even when target
     * replaced it, so other tests see the context unchanged.
     */
    private BenchmarkDbInfo saved;

    @BeforeEach
    void save() {
        // Read before any test body runs, because target replaces the context's info.
        saved = BenchmarkContext.getInstance().getBenchmarkDbInfo();
    }

    @AfterEach
    void restore() {
        BenchmarkContext.getInstance().setBenchmarkDbInfo(saved);
    }

    /** A target on a loopback port where nothing listens, so a DN count query fails at once. */
    private static void target(CreateDbMode mode) {
        BenchmarkDbInfo info = new BenchmarkDbInfo();
        info.setHost("127.0.0.1");
        info.setPort(1);
        info.setUser("u");
        info.setPassword("pw");
        info.setTransferDbName("transfer_rules");
        info.setTransferMode(mode);
        BenchmarkContext.getInstance().setBenchmarkDbInfo(info);
    }

    /**
     * Base request: balance 100, tableSize 50, simpleThreads 2, checkBalanceThreads 1. The given
     * values are put last, so a key given there replaces the base one; for example,
     * Map.of("balance", 0) yields balance 0.
     */
    private static JSONObject req(Map<String, Object> values) {
        JSONObject req = new JSONObject();
        req.putAll(Map.of("balance", 100, "tableSize", 50, "simpleThreads", 2, "checkBalanceThreads", 1));
        req.putAll(values);
        return req;
    }

    @Test
    void runTimeIsAtLeastThirtySecondsOrUnlimited() {
        // 1, 10 and 29 are rejected while 0 and 30 pass, so 30 is the lowest accepted limit and 0
        // is also allowed.
        for (int time : new int[] {1, 10, 29}) {
            assertThrows(UnsupportedOperationException.class, () -> TransferProperty.from(req(Map.of("time", time))).runValidate());
        }
        for (int time : new int[] {0, 30}) {
            assertDoesNotThrow(() -> TransferProperty.from(req(Map.of("time", time))).runValidate());
        }
        // With no time in the request the property is expected to hold 1800, that is 30 minutes
        // counted in seconds.
        assertEquals(30 * 60, TransferProperty.from(req(Map.of())).getTime());
    }

    @Test
    void prepareNeedsPositiveBalanceAndAccounts() {
        // Each bad map overrides one base key with zero, while the other key keeps its base value.
        target(CreateDbMode.MYSQL);
        for (Map<String, Object> bad : List.<Map<String, Object>>of(Map.of("balance", 0), Map.of("tableSize", 0))) {
            assertThrows(IllegalArgumentException.class, () -> TransferPrepareProperty.from(req(bad)).prepareValidate());
        }
        assertDoesNotThrow(() -> TransferPrepareProperty.from(req(Map.of())).prepareValidate());
    }

    @Test
    void tableOptionsFollowTheDatabaseMode() {
        // DRDS expects its fixed TBPARTITIONS 4 even though 16 is passed, AUTO uses the requested
        // 16, and MYSQL adds nothing.
        Map<CreateDbMode, String> expected = Map.of(
            CreateDbMode.MYSQL, "",
            CreateDbMode.DRDS, "DBPARTITION BY HASH(id) TBPARTITION BY HASH(id) TBPARTITIONS 4",
            CreateDbMode.AUTO, "PARTITION BY KEY(`id`) PARTITIONS 16");
        // Each entry calls target again, so the order in which Map.of yields the entries does not
        // matter.
        for (Map.Entry<CreateDbMode, String> e : expected.entrySet()) {
            target(e.getKey());
            assertEquals(e.getValue(), TransferPrepareProperty.from(req(Map.of("partitions", 16))).getCreateTableOptions());
        }
        // AUTO without a count asks the target for its DNs; unreachable here, so 24 DNs are assumed
        target(CreateDbMode.AUTO);
        assertEquals("PARTITION BY KEY(`id`) PARTITIONS 96", TransferPrepareProperty.from(req(Map.of())).getCreateTableOptions());
    }

    @Test
    void partitionCountIsPositiveOrDerived() {
        // Both zero and a negative count are rejected.
        for (int bad : new int[] {0, -2}) {
            assertThrows(IllegalArgumentException.class, () -> PrepareDataUtil.calcPartitions(bad));
        }
    }

    @Test
    void configFilesForTheTool(@TempDir Path home) throws Exception {
        target(CreateDbMode.AUTO);
        // config_prepare.toml is written under TRANSFER_HOME and the run file at TRANSFER_CONF, so
        // both files land in the temporary directory.
        PathConfigConstant paths = new PathConfigConstant();
        paths.TRANSFER_HOME = home.toString();
        paths.TRANSFER_CONF = home.resolve("config_velnovel.toml").toString();
        TransferAccessor accessor = new TransferAccessor(paths);
        // The DSN is built from the user, password, host, port and transferDbName that target set.
        String dsn = "dsn = 'u:pw@tcp(127.0.0.1:1)/transfer_rules'";

        // writePrepareConfig is not public, hence getDeclaredMethod plus setAccessible.
        Method prepare = TransferAccessor.class.getDeclaredMethod("writePrepareConfig", TransferPrepareProperty.class);
        prepare.setAccessible(true);
        prepare.invoke(accessor, TransferPrepareProperty.from(req(Map.of("partitions", 8))));
        // row_count comes from tableSize 50, initial_balance from balance 100, and the suffix from
        // the requested 8 partitions.
        assertEquals(List.of(dsn, "row_count = 50", "initial_balance = 100",
            "create_table_suffix = 'PARTITION BY KEY(`id`) PARTITIONS 8'"), Files.readAllLines(home.resolve("config_prepare.toml")));

        Method run = TransferAccessor.class.getDeclaredMethod("writeRunConfig", TransferProperty.class);
        run.setAccessible(true);
        // flashbackThreads 3 turns flashback_query on with 3 threads. replicaThreads -1 leaves
        // every replica section disabled with 0 threads.
        run.invoke(accessor, TransferProperty.from(req(Map.of("flashbackThreads", 3, "replicaThreads", -1))));
        // Replica sections repeat the main DSN line with a replica_ prefix on the key, so they
        // point at the same address.
        String replica = "replica_" + dsn;
        String hint = "replica_read_hint = '/*+TDDL:SLAVE()*/'";
        assertEquals(List.of(dsn, "row_count = 50", "initial_balance = 100", "replica_strong_consistency = true",
            "[transfer_simple]", "enabled = true", "threads = 2",
            "[check_balance]", "enabled = true", "threads = 1",
            "[replica_read]", "enabled = false", "threads = 0", hint, replica, "session_var = ''",
            "[replica_session_hint]", "enabled = false", "threads = 0", hint, replica, "session_var = ''",
            "[flashback_query]", "enabled = true", "threads = 3", "min_seconds = 10", "max_seconds = 20",
            "[replica_flashback_query]", "enabled = false", "threads = 0", "min_seconds = 10", "max_seconds = 20", hint, replica),
            Files.readAllLines(home.resolve("config_velnovel.toml")));
    }
}
