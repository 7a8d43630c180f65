/*
 * Drives sysbench jobs end to end through the service's REST endpoints and its live output stream,
 * and each test builds on the database state the previous one leaves. The first test checks
 * refusals before anything is loaded. The second loads two tables of 100000 rows into sbtest_jobs
 * and checks validation. Later tests run oltp_read_write against that data, stop a run, and
 * finally query, compare, replay and delete the run records. The static created flag limits the
 * drop of sbtest_jobs and the MYSQL-mode setup to the first test, so a later test run on its own
 * finds no loaded tables.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpMethod;

/**
 * Sysbench jobs through the service, with the real sysbench against the relay. The tests share one
 * loaded database and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SysbenchJobsTest extends JobTestBase {
    /**
     * Load parameters shared by every prepare call; run() uses the same table count and size, so
     * each run reads exactly the tables this load creates.
     */
    private static final Map<String, Object> LOAD = Map.of("tables", 2, "tableSize", 100000, "threads", 1);

    /**
     * Static because JUnit creates a new instance for each test method; it keeps the drop of
     * sbtest_jobs to the first test, so later tests keep the loaded tables.
     */
    private static boolean created = false;

    /**
     * Runs before every test, and mistakesAreRefused also calls it directly after clearing the
     * context. Only the first call drops the database and sets MYSQL mode.
     */
    @BeforeEach
    void target() throws SQLException {
        if (!created) {
            executeOnTarget("drop database if exists sbtest_jobs");
            assertEquals(200, errCode(configureTarget(Map.of("sysbenchDbName", "sbtest_jobs", "sysbenchMode", "MYSQL"))));
            created = true;
        }
        // Runs on every call, including right after the first configuration, so each test starts
        // with sbtest_jobs as the target even if the previous test cleared it.
        assertEquals(200, errCode(configureTarget(Map.of("sysbenchDbName", "sbtest_jobs"))));
    }

    /**
     * Starts an oltp_read_write run on the two loaded tables. Threads, seconds and desc vary per
     * call; desc lets a later test find a run in the history, as with desc=first.
     */
    private JSONObject run(int threads, int time, String desc) {
        return post("/sysbench/run", Map.of("workload", "oltp_read_write", "tables", 2, "tableSize", 100000,
            "threads", threads, "time", time, "desc", desc));
    }

    /**
     * The tests read this right after posting, so its id and status belong to the job just
     * started.
     */
    private JSONObject lastRecord() {
        return get("/sysbench/lastRunArgs").getJSONObject("data");
    }

    /**
     * Polls once a second while the record's status is RUNNING, for at most 60 polls, then fetches
     * it once more and returns it whatever its status. A record still RUNNING after about a minute
     * is returned as RUNNING, and the caller's status assertion then fails.
     */
    private JSONObject waitDone(int id) throws InterruptedException {
        for (int i = 0; i < 60 && "RUNNING".equals(get("/sysbench/result?current=1&pageSize=1&id=" + id)
            .getJSONArray("data").getJSONObject(0).getString("status")); i++) {
            Thread.sleep(1000);
        }
        return get("/sysbench/result?current=1&pageSize=1&id=" + id).getJSONArray("data").getJSONObject(0);
    }

    @Test
    @Order(1)
    void mistakesAreRefused() throws SQLException {
        // With the shared context cleared, no database is configured, so both run and prepare are
        // refused with the same message.
        BenchmarkContext.getInstance().setBenchmarkDbInfo(null);
        assertEquals("Sysbench database is not configured", message(run(1, 1, "none")));
        assertEquals("Sysbench database is not configured", message(post("/sysbench/prepare", LOAD)));
        // Restores the target before the checks that need a configured database.
        target();
        assertEquals("Task-99999 cannot be found", message(get("/sysbench/result/compare?id1=99999&id2=99999")));
        // Eleven ids, one more than the batch-delete limit of 10 named in the message.
        JSONObject tooMany = call(HttpMethod.DELETE, "/sysbench/result", Map.of("idList", List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)));
        assertEquals("Batch delete more than 10", message(tooMany));
        // The database was dropped by the first target() call and nothing is loaded yet, so
        // validation fails.
        assertFalse(post("/sysbench/validateDataset", null).getJSONObject("data").getBooleanValue("success"));
    }

    @Test
    @Order(2)
    void prepareLoadsTheTables() throws Exception {
        assertEquals(200, errCode(post("/sysbench/prepare", LOAD)));
        // Checked straight after the post, while the load is still going.
        assertEquals("PREPARING", get("/sysbench/status").getString("data"));
        JSONObject load = waitDone(lastRecord().getIntValue("id"));
        assertEquals("COMPLETED", load.getString("status"));
        assertTrue(load.containsKey("time"));
        JSONObject valid = post("/sysbench/validateDataset", null).getJSONObject("data");
        assertTrue(valid.getBooleanValue("success"));
        // The expected text is exact, including the space before each newline, and names only
        // sbtest1 as the table whose size was checked.
        assertEquals("Sysbench table count: 2. \nChecked [sbtest1] table size: 100000. \n", valid.getString("message"));
        // The last record is now the load, so rerun refuses it.
        assertEquals("Last Sysbench task is a loading task", message(post("/sysbench/rerun", null)));

        // sysbench loads sbtest1 again, then exits 1 on the existing sbtest2
        executeOnTarget("drop table sbtest_jobs.sbtest1");
        // The prepare response is not checked; the failure is read from the task record instead.
        post("/sysbench/prepare", LOAD);
        assertEquals("FAILED", waitDone(lastRecord().getIntValue("id")).getString("status"));
    }

    @Test
    @Order(3)
    void runStreamsAndRecordsTheSummary() throws Exception {
        // Two threads for four seconds; the next asserts run during those first seconds.
        assertEquals(200, errCode(run(2, 4, "first")));
        int id = lastRecord().getIntValue("id");
        assertEquals("RUNNING", lastRecord().getString("status"));
        assertEquals("Sysbench process is still running, please stop before rerun", message(run(1, 1, "second")));
        // Gives sysbench time to report, so the realtime QPS series has a first point above zero.
        Thread.sleep(2000);
        JSONArray realtime = get("/sysbench/result/realtimeQps?id=" + id).getJSONArray("data");
        assertTrue(realtime.getJSONObject(0).getFloatValue("value") > 0);
        // The four-space-indented 'queries:' line belongs to sysbench's end-of-run summary, so
        // this read must reach the end of the run.
        List<String> lines = streamLines("/result-sysbench", 30);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("    queries:")), lines.toString());

        // A quick run right after: the first run's reader still finalises its own record, and
        // leaves the second run's status, record and live output alone.
        while (!"IDLE".equals(get("/sysbench/status").getString("data"))) {
            // Polls every 100 ms with no upper limit, so a run that never goes idle hangs the test
            // here.
            Thread.sleep(100);
        }
        // Eight seconds keeps the quick run going while the first run's record is checked below.
        assertEquals(200, errCode(run(1, 8, "quick")));
        int quickId = lastRecord().getIntValue("id");
        // Reads the quick run's stream on another thread so that waitDone on the first run
        // proceeds at the same time. The checked exception is wrapped because the supplier cannot
        // throw it.
        CompletableFuture<List<String>> quickLines = CompletableFuture.supplyAsync(() -> {
            try {
                return streamLines("/result-sysbench", 30);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONObject done = waitDone(id);
        assertEquals("COMPLETED", done.getString("status"));
        assertTrue(Float.parseFloat(done.getString("tps")) > 0);
        assertTrue(Float.parseFloat(done.getString("qps")) > 0);
        assertTrue(Float.parseFloat(done.getString("latency")) > 0);
        // The log path is opened with java.io.File, so the log must sit on this machine and must
        // not be empty.
        assertTrue(new File(done.getString("logFilePath")).length() > 0);
        // Service status and last record must still show the quick run as RUNNING; the first run's
        // finalisation must not have overwritten them.
        assertEquals("RUNNING", get("/sysbench/status").getString("data"));
        assertEquals("RUNNING", lastRecord().getString("status"));
        lines = quickLines.get();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("    queries:")), lines.toString());
        assertEquals("COMPLETED", waitDone(quickId).getString("status"));
    }

    @Test
    @Order(4)
    void stopEndsTheRunEarly() throws InterruptedException {
        // Sixty seconds leaves plenty of time to stop the run well before it ends by itself.
        assertEquals(200, errCode(run(1, 60, "stopped")));
        int id = lastRecord().getIntValue("id");
        Thread.sleep(2000);
        assertEquals(200, errCode(post("/sysbench/stop", null)));
        // Status turns IDLE as soon as stop returns, while the record still needs waitDone to
        // settle.
        assertEquals("IDLE", get("/sysbench/status").getString("data"));
        assertEquals("FAILED", waitDone(id).getString("status"));
        // setIdle is accepted even when the status is already IDLE.
        assertEquals(200, errCode(post("/sysbench/setIdle", null)));
    }

    @Test
    @Order(5)
    void historyComparesReplaysAndDeletes() throws InterruptedException {
        // Four threads mark this run for the threads=4 filter below.
        assertEquals(200, errCode(run(4, 3, "second")));
        JSONObject second = waitDone(lastRecord().getIntValue("id"));
        int id2 = second.getIntValue("id");
        // The earlier run from runStreamsAndRecordsTheSummary, found by its desc 'first'.
        int id1 = get("/sysbench/result?current=1&pageSize=1&desc=first").getJSONArray("data").getJSONObject(0).getIntValue("id");

        JSONObject page = get("/sysbench/result?current=1&pageSize=10&threads=4&status=COMPLETED&workload=oltp_read_write");
        // The newest matching record comes first on the page.
        assertEquals(id2, page.getJSONArray("data").getJSONObject(0).getIntValue("id"));
        // Total equal to the rows returned means no more than 10 records match.
        assertEquals(page.getJSONArray("data").size(), page.getLongValue("total"));
        // The three-second run yields three QPS points.
        assertEquals(3, get("/sysbench/result/qps?id=" + id2).getJSONArray("data").size());
        JSONObject compare = get("/sysbench/result/compare?id1=" + id1 + "&id2=" + id2).getJSONObject("data");
        // Each compare series is typed 'QPS-' plus its run id, and id1's series comes first.
        assertEquals("QPS-" + id1, compare.getJSONArray("qpsInCompareList").getJSONObject(0).getString("type"));
        JSONObject multi = post("/sysbench/result/compareMulti", Map.of("idList", List.of(id1, id2)));
        assertEquals(2, multi.getJSONObject("data").getJSONArray("taskResultList").size());
        String log = rest.getForObject("/sysbench/result/download?id=" + id2, String.class);
        assertTrue(log.contains("SQL statistics:"));

        // Rerun replays the last record, here the second run, with the same command line.
        assertEquals(200, errCode(post("/sysbench/rerun", null)));
        JSONObject replay = lastRecord();
        assertEquals(second.getString("command"), replay.getString("command"));
        assertNotNull(waitDone(replay.getIntValue("id")).getString("qps"));

        // Both ids are removed in one batch, well under the limit of 10.
        assertEquals(200, errCode(call(HttpMethod.DELETE, "/sysbench/result", Map.of("idList", List.of(id1, id2)))));
        assertTrue(get("/sysbench/result?current=1&pageSize=10&id=" + id1).getJSONArray("data").isEmpty());
    }
}
