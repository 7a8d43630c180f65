/*
 * Integration tests that save the relay as the target database for four benchmarks and check the
 * results: databases are created in the requested modes, the tool config files under stubs are
 * rewritten, and targets can be listed, switched and deleted. They also check that global flags
 * reach the server and that each benchmark can switch its own database. Before each test, every
 * cfg_ database and its _2 variant is dropped, so the test starts with none of them. BENCHMARKS
 * and MODES are parallel arrays, so index i gives a benchmark and its expected mode.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Target-database jobs through the service and the relay.
 */
class DbConfigJobsTest extends JobTestBase {
    /**
     * MODES[i] belongs to BENCHMARKS[i], so both arrays must keep the same length and order.
     */
    private static final String[] BENCHMARKS = {"sysbench", "tpcc", "tpch", "transfer"};
    private static final String[] MODES = {"MYSQL", "AUTO", "AUTO", "DRDS"};

    @BeforeEach
    void dropDatabases() throws Exception {
        for (String benchmark : BENCHMARKS) {
            executeOnTarget("drop database if exists cfg_" + benchmark);
            executeOnTarget("drop database if exists cfg_" + benchmark + "_2");
        }
    }

    /**
     * Builds the configure fields for all four benchmarks, for example sysbenchDbName=cfg_sysbench
     * and, with modes, sysbenchMode=MYSQL.
     */
    private static Map<String, Object> names(boolean withModes) {
        Map<String, Object> names = new HashMap<>();
        for (int i = 0; i < BENCHMARKS.length; i++) {
            names.put(BENCHMARKS[i] + "DbName", "cfg_" + BENCHMARKS[i]);
            if (withModes) {
                names.put(BENCHMARKS[i] + "Mode", MODES[i]);
            }
        }
        return names;
    }

    /**
     * Asks /<benchmark>/dbInfo for the service's current database name and mode for that
     * benchmark.
     */
    private void assertDbInfo(String benchmark, String dbName, String mode) {
        JSONObject info = get("/" + benchmark + "/dbInfo").getJSONObject("data");
        assertEquals(dbName, info.getString("dbName"));
        assertEquals(mode, info.getString("dbMode"));
    }

    @Test
    void saveTargetCreatesDatabasesAndReadsModesBack() throws Exception {
        // The second save sends no modes, so the checks below pass only if the modes of the
        // databases created by the first save are read back.
        assertEquals(200, errCode(configureTarget(names(true))));
        assertEquals(200, errCode(configureTarget(names(false))));
        for (int i = 0; i < BENCHMARKS.length; i++) {
            assertDbInfo(BENCHMARKS[i], "cfg_" + BENCHMARKS[i], MODES[i]);
        }
        // Saving also rewrites the tool config files under stubs. Each must name its benchmark's
        // database, and the TPC-C file names it in a JDBC URL on the relay port.
        assertTrue(Files.readString(Paths.get("stubs/sysbench/sysb.conf")).contains("mysql-db='cfg_sysbench'"));
        assertTrue(Files.readString(Paths.get("stubs/tpcc/props.velnovel"))
            .contains("conn=jdbc:mysql://127.0.0.1:" + RELAY_PORT + "/cfg_tpcc"));
        assertTrue(Files.readString(Paths.get("stubs/tpch/conn-params.conf")).contains("db=cfg_tpch"));
    }

    @Test
    void targetsAreListedSwitchedAndDeleted() {
        // A second target on host localhost with only a sysbench database; the check on current
        // below expects the last saved target to become current.
        Map<String, Object> other = Map.of("host", "localhost", "sysbenchDbName", "cfg_sysbench");
        assertEquals(200, errCode(configureTarget(names(true))));
        assertEquals(200, errCode(post("/config/database", new JSONObject(configureBody(other)))));
        JSONObject current = get("/config/database/current").getJSONObject("data");
        assertEquals("localhost", current.getString("host"));
        JSONArray all = get("/config/database").getJSONArray("data");
        // Finds the first target by host and relay port; get() throws if nothing matches, which
        // fails the test.
        int first = all.stream().map(JSONObject.class::cast)
            .filter(t -> "127.0.0.1".equals(t.getString("host")) && t.getIntValue("port") == RELAY_PORT)
            .findFirst().get().getIntValue("id");
        // Switching back must also restore the first target's per-benchmark settings, checked here
        // through transfer and its DRDS mode.
        assertEquals(200, errCode(post("/config/database/switch", Map.of("id", first))));
        assertEquals(first, get("/config/database/current").getJSONObject("data").getIntValue("id"));
        assertDbInfo("transfer", "cfg_transfer", "DRDS");
        // Deletes the localhost target, which is no longer current after the switch, then checks
        // that its id is gone from the list.
        assertEquals(200, errCode(call(HttpMethod.DELETE, "/config/database", Map.of("id", current.getIntValue("id")))));
        assertTrue(get("/config/database").getJSONArray("data").stream().map(JSONObject.class::cast)
            .noneMatch(t -> t.getIntValue("id") == current.getIntValue("id")));
    }

    /**
     * Default relay connection fields with the given ones laid over them, for example password
     * wrong replacing the empty default. The copy into a HashMap is needed because Map.of returns
     * an immutable map.
     */
    private static Map<String, Object> configureBody(Map<String, Object> fields) {
        Map<String, Object> body = new HashMap<>(Map.of("host", "127.0.0.1", "port", RELAY_PORT, "user", "root", "password", ""));
        body.putAll(fields);
        return body;
    }

    @Test
    void setGlobalReachesTheServer() throws Exception {
        assertEquals(200, errCode(configureTarget(names(true))));
        // Turning the flag on first means the 0 read below can only come from the service's
        // setGlobal call.
        executeOnTarget("set global innodb_adaptive_hash_index = on");
        JSONObject flags = new JSONObject();
        flags.put("noCpuProfile", true);
        flags.put("noAdaptiveHashIndex", true);
        flags.put("noRecordSql", true);
        assertEquals(200, errCode(post("/config/setGlobal", flags)));
        // Reads the global value over a separate connection, so the check sees the server's state
        // rather than the service's answer.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + RELAY_PORT + "/?useSSL=false", "root", "");
             ResultSet rs = conn.createStatement().executeQuery("select @@global.innodb_adaptive_hash_index")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void eachBenchmarkSwitchesItsDatabase() {
        assertEquals(200, errCode(configureTarget(names(true))));
        for (String benchmark : BENCHMARKS) {
            // Points the benchmark at cfg_<benchmark>_2 in DRDS mode, then switches back with no
            // mode. The switch back must bring back the original mode of the existing database.
            assertEquals(200, errCode(post("/" + benchmark + "/switchDb", Map.of("dbName", "cfg_" + benchmark + "_2", "mode", "DRDS"))));
            assertDbInfo(benchmark, "cfg_" + benchmark + "_2", "DRDS");
            assertEquals(200, errCode(post("/" + benchmark + "/switchDb", Map.of("dbName", "cfg_" + benchmark))));
        }
        // After every round trip, each benchmark must again report its original database and mode.
        for (int i = 0; i < BENCHMARKS.length; i++) {
            assertDbInfo(BENCHMARKS[i], "cfg_" + BENCHMARKS[i], MODES[i]);
        }
    }

    @Test
    void mistakesAnswerInTheEnvelope() {
        // A missing host is a validation error answered with code 400 and the field constraint's
        // message.
        JSONObject noHost = post("/config/database", Map.of("port", RELAY_PORT, "user", "root"));
        assertEquals(400, errCode(noHost));
        assertEquals("host不能为空", message(noHost));
        JSONObject wrongPassword = post("/config/database", configureBody(Map.of("password", "wrong", "sysbenchDbName", "cfg_sysbench")));
        // A rejected login to the target database comes back as code 500 with the database's error
        // text in the message.
        assertEquals(500, errCode(wrongPassword));
        assertTrue(message(wrongPassword).contains("Access denied"), message(wrongPassword));
        // setGlobal accepts only POST. A GET gets HTTP 405, read from the response status line
        // rather than the envelope.
        assertEquals(405, rest.getForEntity("/config/setGlobal", String.class).getStatusCodeValue());
    }
}
