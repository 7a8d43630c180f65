/*
 * Tests the transfer jobs through the service in six ordered tests. They check refusals with no
 * database and on bad input, prepare 2000 accounts of balance 100 in each of the MYSQL, AUTO and
 * DRDS modes, and stream a run that is stopped by hand. Then a 30-second run with replica and
 * flashback workers ends by itself, a database switch is checked, and every history endpoint is
 * refused. Tests three to six point the target at transfer_jobs_drds, which the prepare test
 * leaves. After each run, the balance-sum check shows the total is still 2000 * 100 = 200000.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpMethod;

/**
 * Transfer jobs through the service, with the transfer stand-in (on the PATH) against the relay.
 * The tests run in order; the runs use the DRDS database the prepare test leaves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransferJobsTest extends JobTestBase {
    private static final int ACCOUNTS = 2000;
    private static final int BALANCE = 100;
    /**
     * Must match the validation message text exactly: 'Checked sum(balance): 200000.'.
     */
    private static final String BALANCE_SUM = "Checked sum(balance): " + ACCOUNTS * BALANCE + ".";

    /**
     * Copied into a HashMap because Map.of is immutable and the loop adds four thread counts with
     * the same value, 0 in most tests and 1 in the replica and flashback test.
     */
    private JSONObject run(int time, int replicaAndFlashbackThreads) {
        Map<String, Object> req = new HashMap<>(Map.of("balance", BALANCE, "tableSize", ACCOUNTS,
            "simpleThreads", 4, "checkBalanceThreads", 2, "time", time));
        for (String key : List.of("replicaThreads", "replicaSessionHintThreads", "flashbackThreads", "replicaFlashbackThreads")) {
            req.put(key, replicaAndFlashbackThreads);
        }
        return post("/transfer/run", req);
    }

    private String status() {
        return get("/transfer/status").getString("data");
    }

    /**
     * Polls every 500 ms, at most seconds * 2 times, then asserts IDLE, so a job still running at
     * the limit fails the test.
     */
    private void waitIdle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2 && !"IDLE".equals(status()); i++) {
            Thread.sleep(500);
        }
        assertEquals("IDLE", status());
    }

    /**
     * Joins success and message as 'true ...' or 'false ...' so a single string check covers both.
     */
    private String validate() {
        JSONObject data = post("/transfer/validateDataset", null).getJSONObject("data");
        return data.getBooleanValue("success") + " " + data.getString("message");
    }

    /** The live output, once the started tool has written its first line. */
    private List<String> stream(long seconds) throws Exception {
        // Up to 20 tries 500 ms apart while the stream answers 'Transfer is not running', the
        // answer given before the first output line. An empty read is returned as it is.
        for (int i = 0; i < 20; i++) {
            List<String> lines = streamLines("/result-transfer", seconds);
            if (lines.isEmpty() || !lines.get(0).startsWith("Transfer is not running")) {
                return lines;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("the run wrote nothing");
    }

    /**
     * Reads the accounts DDL straight from the relay; column 2 of SHOW CREATE TABLE holds the
     * statement text.
     */
    private static String createTable(String db) throws SQLException {
        try (Connection conn = DriverManager.getConnection(
            "jdbc:mysql://127.0.0.1:" + RELAY_PORT + "/" + db + "?useSSL=false", "root", "");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE accounts")) {
            rs.next();
            return rs.getString(2);
        }
    }

    @Test
    @Order(1)
    void mistakesAreRefused() throws SQLException {
        // With the shared context cleared, no database is configured, so run is refused before its
        // other checks.
        BenchmarkContext.getInstance().setBenchmarkDbInfo(null);
        assertEquals("Transfer database is not configured", message(run(60, 0)));
        executeOnTarget("drop database if exists transfer_jobs_empty");
        assertEquals(200, errCode(configureTarget(Map.of("transferDbName", "transfer_jobs_empty", "transferMode", "MYSQL"))));
        // Ten seconds is under the 30-second minimum.
        assertTrue(message(run(10, 0)).endsWith("Do not support less than 30-second running time"));
        // A balance of 0 is refused.
        assertTrue(message(post("/transfer/prepare", Map.of("balance", 0, "tableSize", ACCOUNTS)))
            .endsWith("Illegal balance or accounts"));
        // The empty database fails validation and names the missing accounts table.
        assertEquals("false Missing table: [accounts]. \n", validate());
    }

    @Test
    @Order(2)
    void prepareInEachModeThenValidate() throws Exception {
        // Each mode gets its own database: transfer_jobs_mysql, transfer_jobs_auto or
        // transfer_jobs_drds.
        for (String mode : List.of("MYSQL", "AUTO", "DRDS")) {
            String db = "transfer_jobs_" + mode.toLowerCase();
            executeOnTarget("drop database if exists " + db);
            assertEquals(200, errCode(configureTarget(Map.of("transferDbName", db, "transferMode", mode))));
            assertEquals(200, errCode(post("/transfer/prepare", Map.of("balance", BALANCE, "tableSize", ACCOUNTS, "partitions", 4))));
            waitIdle(60);
            String result = validate();
            // Needs success, all 2000 rows and the 200000 sum.
            assertTrue(result.startsWith("true ") && result.contains("rows: " + ACCOUNTS + ".") && result.contains(BALANCE_SUM), result);
            // Only AUTO mode turns partitions 4 into a PARTITIONS 4 clause; the MYSQL and DRDS
            // tables must not show it.
            assertEquals("AUTO".equals(mode), createTable(db).contains("PARTITIONS 4"), mode);
        }
    }

    @Test
    @Order(3)
    void runStreamsUntilStopped() throws Exception {
        // The answer to configureTarget is not checked in this and the later tests.
        configureTarget(Map.of("transferDbName", "transfer_jobs_drds"));
        assertEquals(200, errCode(run(60, 0)));
        // Eight seconds of output, enough for the header line and rate lines.
        List<String> lines = stream(8);
        assertTrue(lines.get(0).startsWith("transfer run: " + ACCOUNTS + " accounts"), lines.get(0));
        // A rate line needs a nonzero transfer_simple rate and zero inconsistencies.
        assertTrue(lines.stream().anyMatch(l -> l.matches(".*transfer_simple: [1-9]\\d*/s check_balance: \\d+/s \\| errors: \\d+, inconsistencies: 0")), lines.toString());
        assertEquals("RUNNING", status());
        // A second run is refused while the first is still going.
        assertTrue(message(run(60, 0)).endsWith("process is still running, please stop before rerun"));
        assertEquals(200, errCode(post("/transfer/stop", null)));
        // The status is IDLE as soon as stop returns.
        assertEquals("IDLE", status());
        // The sum is unchanged even though the run was cut short.
        assertTrue(validate().contains(BALANCE_SUM));
    }

    @Test
    @Order(4)
    void runOfThirtySecondsWithReplicaAndFlashbackStopsByItself() throws Exception {
        configureTarget(Map.of("transferDbName", "transfer_jobs_drds"));
        // Thirty seconds is the shortest accepted run, with one thread for each replica and
        // flashback worker.
        assertEquals(200, errCode(run(30, 1)));
        // Thirty-four seconds of output covers the whole run, which ends by itself.
        List<String> lines = stream(34);
        // Up to five more seconds for the status to reach IDLE.
        waitIdle(5);
        String all = String.join("\n", lines);
        for (String section : List.of("replica_read", "replica_session_hint", "flashback_query", "replica_flashback_query")) {
            // Each section must show a nonzero rate somewhere; (?s) lets .* span lines.
            assertTrue(all.matches("(?s).* " + section + ": [1-9]\\d*/s.*"), section + " never counted:\n" + all);
        }
        assertFalse(all.contains("INCONSISTENCY"), all);
        assertTrue(validate().contains(BALANCE_SUM));
    }

    @Test
    @Order(5)
    void dbInfoAndSwitchDb() {
        configureTarget(Map.of("transferDbName", "transfer_jobs_drds"));
        // switchDb moves to transfer_jobs_auto, and dbInfo then reports that database with its
        // AUTO mode.
        assertEquals(200, errCode(post("/transfer/switchDb", Map.of("dbName", "transfer_jobs_auto"))));
        JSONObject info = get("/transfer/dbInfo").getJSONObject("data");
        assertEquals("transfer_jobs_auto AUTO", info.getString("dbName") + " " + info.getString("dbMode"));
        assertTrue(validate().contains(BALANCE_SUM));
    }

    @Test
    @Order(6)
    void historyIsNotSupported() {
        configureTarget(Map.of("transferDbName", "transfer_jobs_drds"));
        // Six history endpoints, each refused with the same message.
        List<JSONObject> answers = List.of(get("/transfer/lastRunArgs"), post("/transfer/rerun", null),
            get("/transfer/result/qps?id=1"), get("/transfer/result/compare?id1=1&id2=2"),
            post("/transfer/result/compareMulti", Map.of("idList", List.of(1, 2))),
            call(HttpMethod.DELETE, "/transfer/result", Map.of("idList", List.of(1))));
        for (JSONObject answer : answers) {
            assertEquals("Run history is not supported", message(answer));
        }
    }
}
