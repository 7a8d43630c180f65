/*
 * Exercises the TPC-C jobs through the running service's REST API and its /result-tpcc websocket,
 * in three ordered tests that share one database and a static run id. The first drops
 * tpcc_jobs_test, checks that an empty database fails validation and that too many load workers
 * are refused, then loads one warehouse. The second runs for one minute with stored procedures and
 * saved response times and checks the stream, tpmC, log and comparisons. The third reruns that
 * run, stops it and deletes its record. awaitTaskEnd is how each test detects a job's end.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

/**
 * The TPC-C jobs through the started service, the relay and the kit stand-in in stubs/tpcc: one
 * shared load of one warehouse, one one-minute run, one rerun stopped early.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TpccJobsTest extends JobTestBase {
    private static final String DB = "tpcc_jobs_test";
    /**
     * Static because JUnit creates a new instance for each test; the rerun test checks its new id
     * against this one.
     */
    private static int runId;

    /**
     * The random port of the started server, needed to open the websocket directly.
     */
    @LocalServerPort
    private int port;

    /**
     * Assumes the first row of page 1 is the most recent task.
     */
    private JSONObject lastTask() {
        return get("/tpcc/result?current=1&pageSize=1").getJSONArray("data").getJSONObject(0);
    }

    /** Waits until the newest task leaves RUNNING/READY and the output reader has let go (5 s pause). */
    private JSONObject awaitTaskEnd(int seconds) throws InterruptedException {
        // One check per second up to the limit. A task counts as ended only when its record has
        // left both RUNNING and READY and the service status is IDLE.
        for (int i = 0; i < seconds; i++) {
            String status = lastTask().getString("status");
            if (!"RUNNING".equals(status) && !"READY".equals(status) && "IDLE".equals(get("/tpcc/status").getString("data"))) {
                // Six seconds, one more than the reader's five-second pause, so its last writes
                // are in before the record is read again.
                Thread.sleep(6000);
                return lastTask();
            }
            Thread.sleep(1000);
        }
        // Fails the test instead of returning a task that is still running.
        throw new AssertionError("TPC-C task did not end in " + seconds + " s");
    }

    /**
     * Asserts that the request itself succeeded and returns only the check's outcome, so a failed
     * call is not mistaken for a dataset that fails to validate.
     */
    private boolean datasetValid() {
        JSONObject v = post("/tpcc/validateDataset", null);
        assertEquals(200, errCode(v), message(v));
        return v.getJSONObject("data").getBooleanValue("success");
    }

    @Test
    @Order(1)
    void prepareLoadsOneWarehouseThatValidates() throws Exception {
        // Drops the database over a direct JDBC connection to the relay, so the load starts from
        // nothing.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + RELAY_PORT + "/?useSSL=false",
            "root", ""); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
        }
        assertEquals(200, errCode(configureTarget(Map.of("tpccDbName", DB, "tpccMode", "AUTO"))));
        assertFalse(datasetValid(), "an empty database does not validate");

        // Three load workers for one warehouse are too many and the request is refused with 500.
        JSONObject tooMany = post("/tpcc/prepare", Map.of("warehouses", 1, "threads", 3));
        assertEquals(500, errCode(tooMany));
        assertTrue(message(tooMany).contains("3 loadWorkers is too many for warehouses: 1"), message(tooMany));

        // Two workers for one warehouse are accepted.
        assertEquals(200, errCode(post("/tpcc/prepare", Map.of("warehouses", 1, "threads", 2, "partitions", 4))));
        // Allows up to 240 one-second polls for the load.
        JSONObject task = awaitTaskEnd(240);
        assertEquals("COMPLETED", task.getString("status"));
        assertTrue(datasetValid());
    }

    @Test
    @Order(2)
    void runWithStoredProceduresStreamsAndSavesResponseTimes() throws Exception {
        // time is 1, which lastRunArgs later reads back as minutes, so this is a one-minute run.
        JSONObject run = post("/tpcc/run", Map.of("warehouses", 1, "threads", 2, "time", 1, "saveTrxRt", true,
            "useStoredProcedure", true, "desc", "jobs-test"));
        assertEquals(200, errCode(run), message(run));
        runId = lastTask().getIntValue("id");
        assertEquals("RUNNING", get("/tpcc/status").getString("data"));

        JSONArray realtime = null;
        // Up to 20 polls for the first realtime point; once data arrives the sleep is skipped and
        // the loop ends.
        for (int i = 0; i < 20 && realtime == null; i++) {
            realtime = get("/tpcc/result/realtimeTpmc?id=" + runId).getJSONArray("data");
            Thread.sleep(realtime == null ? 1000 : 0);
        }
        assertNotNull(realtime, "no realtime tpmC");
        assertEquals("tpmC", realtime.getJSONObject(0).getString("type"));

        // The stream refuses a connection while the run has printed nothing yet.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A plain websocket client on the server port; each text message is queued so the loop
        // below can wait on it with a timeout.
        Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String text) {
                        lines.add(text);
                    }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/result-tpcc"));
        String line;
        // Skips lines until a 'Current tpmC: ' report. Each wait lasts up to 30 s, and a longer
        // gap fails the test.
        do {
            line = lines.poll(30, TimeUnit.SECONDS);
            assertNotNull(line, "no tpmC line on /result-tpcc");
        } while (!line.contains("Current tpmC: "));
        ws.close();

        // 120 polls cover the rest of the one-minute run plus the six-second pause.
        JSONObject task = awaitTaskEnd(120);
        assertEquals("COMPLETED", task.getString("status"));
        assertTrue(Float.parseFloat(task.getString("tpmC")) > 0);
        assertFalse(get("/tpcc/result/tpmc?id=" + runId).getJSONArray("data").isEmpty());
        // saveTrxRt was set, so response times are saved per transaction type; both NewOrder and
        // StockLevel must appear.
        String rt = get("/tpcc/result/trxRt?id=" + runId).getJSONObject("data").getString("message");
        assertTrue(rt.contains("NewOrder") && rt.contains("StockLevel"), rt);
        assertTrue(datasetValid(), "the run keeps the dataset consistent");

        String log = rest.getForObject("/tpcc/result/download?id=" + runId, String.class);
        // The log's measured tpmC line must carry exactly the string stored in the record.
        assertTrue(log.contains("Measured tpmC (NewOrders) = " + task.getString("tpmC")), log);
        // Comparing a run with itself is accepted.
        JSONObject compare = get("/tpcc/result/compare?id1=" + runId + "&id2=" + runId);
        assertEquals(200, errCode(compare), message(compare));
        JSONObject multi = post("/tpcc/result/compareMulti", Map.of("idList", List.of(runId)));
        assertEquals(1, multi.getJSONObject("data").getJSONArray("taskResultList").size());
    }

    @Test
    @Order(3)
    void rerunStoppedEarlyThenLastArgsAndDelete() throws Exception {
        // Rerun repeats the last task, the previous test's run, under a new and larger id.
        assertEquals(200, errCode(post("/tpcc/rerun", null)));
        int rerunId = lastTask().getIntValue("id");
        assertTrue(rerunId > runId);
        // Ten seconds into the one-minute rerun, so stop cuts it short.
        Thread.sleep(10000);
        assertEquals(200, errCode(post("/tpcc/stop", null)));
        assertEquals("IDLE", get("/tpcc/status").getString("data"));
        // A killed kit exits non-zero, so the stopped run is recorded as failed.
        assertEquals("FAILED", awaitTaskEnd(30).getString("status"));

        // The rerun copies no extra settings, so it saved no response times.
        JSONObject rt = get("/tpcc/result/trxRt?id=" + rerunId);
        assertEquals(500, errCode(rt));
        // The error names the rerun's result my_result_ plus its id.
        assertTrue(message(rt).contains("my_result_" + rerunId), message(rt));

        JSONObject last = get("/tpcc/lastRunArgs").getJSONObject("data");
        assertEquals(rerunId, last.getIntValue("id"));
        // The rerun copied the one-minute time, read back here in minutes.
        assertEquals(1, last.getIntValue("time"), "lastRunArgs gives minutes");

        assertEquals(200, errCode(call(HttpMethod.DELETE, "/tpcc/result", Map.of("idList", List.of(rerunId)))));
        // After the delete, no record matches the rerun id.
        assertEquals(0, get("/tpcc/result?current=1&pageSize=10&id=" + rerunId).getLongValue("total"));
        // setIdle is accepted, and the status stays IDLE.
        assertEquals(200, errCode(post("/tpcc/setIdle", null)));
        assertEquals("IDLE", get("/tpcc/status").getString("data"));
    }
}
