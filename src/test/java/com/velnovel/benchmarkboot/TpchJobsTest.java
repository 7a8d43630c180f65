/*
 * Runs the TPC-H jobs through the service in six ordered tests that share two databases and the
 * static load and run ids. The first checks refusals in MYSQL mode and on bad input. The second
 * loads into tpch_jobs_drds in DRDS mode and stops it twice. The third loads scale factor 1 into
 * tpch_jobs_test and checks its output and index list. The fourth runs two queries with hints, the
 * fifth stops a run of all queries, and the sixth reads and compares plans on the loaded data.
 * streamJob reads the live output, and awaitTaskEnd waits for the record and status to settle.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpMethod;

/**
 * The TPC-H jobs through the started service, the relay and the kit stand-ins in stubs/tpch and
 * stubs/tools: loads stopped early in DRDS mode, one shared scale-factor-1 load in AUTO mode, cheap
 * queries with hints, a stopped run of all queries, plans and their comparison.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TpchJobsTest extends JobTestBase {
    /**
     * Used by every test except the DRDS load; the last tests read the data loaded into it.
     */
    private static final String DB = "tpch_jobs_test";
    /**
     * Separate database for the DRDS-mode load, so its partial tables never touch the main
     * dataset.
     */
    private static final String DRDS_DB = "tpch_jobs_drds";
    /**
     * Set by the scale-factor-1 load and compared with the hinted run.
     */
    private static int loadId;
    /**
     * Set by the hinted run; the all-queries test checks that it is the newest record again after
     * its own delete.
     */
    private static int runId;

    private JSONObject lastTask() {
        return get("/tpch/result?current=1&pageSize=1").getJSONArray("data").getJSONObject(0);
    }

    /**
     * Polls once a second and returns as soon as the newest record has left RUNNING and READY and
     * /tpch/status is IDLE, with no extra pause; otherwise fails after the given seconds.
     */
    private JSONObject awaitTaskEnd(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            String status = lastTask().getString("status");
            if (!"RUNNING".equals(status) && !"READY".equals(status) && "IDLE".equals(get("/tpch/status").getString("data"))) {
                return lastTask();
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("TPC-H task did not end in " + seconds + " s");
    }

    /** The /result-tpch lines of the current job; the stream refuses while the job has printed nothing. */
    private String streamJob(int seconds) throws Exception {
        // Reads again every 500 ms while the stream answers 'TPC-H is not running'. On the 41st
        // try (i == 40) that answer is returned as it is, and the caller's contains checks then
        // fail.
        for (int i = 0; ; i++) {
            String lines = String.join("\n", streamLines("/result-tpch", seconds));
            if (!lines.startsWith("TPC-H is not running") || i == 40) {
                return lines;
            }
            Thread.sleep(500);
        }
    }

    /**
     * Asserts the call succeeded and returns the check's data, with success and message.
     */
    private JSONObject validate() {
        JSONObject v = post("/tpch/validateDataset", null);
        assertEquals(200, errCode(v), message(v));
        return v.getJSONObject("data");
    }

    /**
     * Every refusal here comes back as 500 with the reason somewhere in the message.
     */
    private static void assertRefused(JSONObject answer, String text) {
        assertEquals(500, errCode(answer));
        assertTrue(message(answer).contains(text), message(answer));
    }

    @Test
    @Order(1)
    void mistakesTheCodeChecks() throws Exception {
        executeOnTarget("DROP DATABASE IF EXISTS " + DB);
        executeOnTarget("DROP DATABASE IF EXISTS " + DRDS_DB);
        assertEquals(200, errCode(configureTarget(Map.of("tpchDbName", DB, "tpchMode", "MYSQL"))));
        // Loads are refused in MYSQL mode.
        assertRefused(post("/tpch/prepare", Map.of("gb", 1)), "TPC-H does not support normal MySQL");
        // A plain DROP, without IF EXISTS, so the database must exist at this point.
        executeOnTarget("DROP DATABASE " + DB);

        assertEquals(200, errCode(configureTarget(Map.of("tpchDbName", DB, "tpchMode", "AUTO"))));
        // A fresh database has no tables, so validation fails and lists the missing ones.
        JSONObject empty = validate();
        assertFalse(empty.getBooleanValue("success"));
        assertTrue(empty.getString("message").startsWith("Missing tables: "), empty.getString("message"));
        // A scale of 0 GB is refused.
        assertRefused(post("/tpch/prepare", Map.of("gb", 0)), "数据集规模不能小于1GB");
        assertRefused(get("/tpch/queryPlan?queryId=1&hint=A=1 */ x"), "Hint cannot contain '*/'");
        assertRefused(post("/tpch/run", Map.of("allQueries", false,
            "queryHints", List.of(Map.of("queryId", 1, "hint", "A=1 */ x")))), "Illegal chars in hint");
        // TPC-H defines 22 queries, so a plan for query 23 fails with some non-200 code.
        assertNotEquals(200, errCode(get("/tpch/queryPlan?queryId=23")));
        assertRefused(post("/tpch/rerun", null), "Rerun TPC-H is not supported yet");
    }

    @Test
    @Order(2)
    void drdsLoadWithPartitionsStopsAndSkipCreateTableReusesTheTables() throws Exception {
        assertEquals(200, errCode(configureTarget(Map.of("tpchDbName", DRDS_DB, "tpchMode", "DRDS"))));
        // 16 partitions and two threads; the status reads PREPARING right after the post.
        assertEquals(200, errCode(post("/tpch/prepare", Map.of("gb", 1, "partitions", 16, "threads", 2))));
        assertEquals("PREPARING", get("/tpch/status").getString("data"));
        // Stops the load three seconds in, before it finishes; the tables it created stay behind.
        Thread.sleep(3000);
        assertEquals(200, errCode(post("/tpch/stop", null)));
        assertEquals("FAILED", awaitTaskEnd(30).getString("status"), "a stopped load fails");

        // A second load without skipCreateTable fails because the first load's tables still exist.
        assertRefused(post("/tpch/prepare", Map.of("gb", 1)), "Table 'customer' already exists");
        // skipCreateTable reuses those tables, and this load is stopped the same way.
        assertEquals(200, errCode(post("/tpch/prepare", Map.of("gb", 1, "skipCreateTable", true))));
        Thread.sleep(3000);
        assertEquals(200, errCode(post("/tpch/stop", null)));
        assertEquals("FAILED", awaitTaskEnd(30).getString("status"));
        // The message starts with 'All tables exist.' even though both loads were stopped.
        assertTrue(validate().getString("message").startsWith("All tables exist."));
    }

    @Test
    @Order(3)
    void autoLoadOfScaleFactorOneValidatesAndListsItsIndexes() throws Exception {
        // Only the name is sent, switching back to the database emptied earlier.
        assertEquals(200, errCode(configureTarget(Map.of("tpchDbName", DB))));
        assertEquals(200, errCode(post("/tpch/prepare", Map.of("gb", 1, "threads", 2))));
        assertEquals("PREPARING", get("/tpch/status").getString("data"));
        loadId = lastTask().getIntValue("id");
        // Allows up to 600 for the stream read, which must include the load output up to
        // lineitem's analyse line.
        String lines = streamJob(600);
        assertTrue(lines.contains("Loading TPC-H SF1 into 127.0.0.1:" + RELAY_PORT + "/" + DB), lines);
        // The load reports lineitem's full row count for SF1.
        assertTrue(lines.contains("Table lineitem loaded: 6001215 rows"), lines);
        assertTrue(lines.contains("Analyze lineitem: status OK"), lines);

        JSONObject load = awaitTaskEnd(60);
        assertEquals("COMPLETED", load.getString("status"));
        // total holds the load time in seconds, as a string.
        assertTrue(Integer.parseInt(load.getString("total")) > 0, "load seconds");
        JSONObject valid = validate();
        assertTrue(valid.getBooleanValue("success"), valid.getString("message"));
        assertTrue(valid.getString("message").contains("Table [lineitem] checked OK."));

        String indexes = get("/tpch/createIndex").getString("data");
        // Seven lines, each 'table index: columns'.
        assertEquals(7, indexes.split("\n").length, indexes);
        assertTrue(indexes.contains("lineitem i_l_partkey_suppkey: l_partkey,l_suppkey\n"), indexes);
    }

    @Test
    @Order(4)
    void runWithHintsStreamsAndSavesResults() throws Exception {
        // Query 0 carries the hint for every query, 17 adds its own and 22 has none; only 17 and
        // 22 run.
        JSONObject run = post("/tpch/run", Map.of("allQueries", false, "desc", "tpch-jobs-test",
            "queryHints", List.of(Map.of("queryId", 0, "hint", "optimizer_search_depth=62"),
                Map.of("queryId", 17, "hint", "join_cache_level=2"), Map.of("queryId", 22))));
        assertEquals(200, errCode(run), message(run));
        runId = lastTask().getIntValue("id");
        String lines = streamJob(300);
        // Query 17's hint is the query-0 hint, a space, then its own.
        assertTrue(lines.contains("Start to run query-17 with hint: optimizer_search_depth=62 join_cache_level=2"), lines);
        assertTrue(lines.contains("Query-22 cost "), lines);

        JSONObject task = awaitTaskEnd(30);
        assertEquals("COMPLETED", task.getString("status"));
        // Results come back in query order, 17 then 22.
        assertEquals(List.of(17, 22), task.getJSONArray("resultList").stream()
            .map(r -> ((JSONObject) r).getIntValue("queryId")).toList());
        // The second entry has no hint of its own, so only the query-0 hint and the trailing space
        // remain.
        assertEquals("optimizer_search_depth=62 ", task.getJSONArray("queryList").getJSONObject(1).getString("hint"));

        // desc=jobs-test finds the run whose desc is 'tpch-jobs-test', so the filter does not need
        // an exact match.
        JSONArray found = get("/tpch/result?current=1&pageSize=5&desc=jobs-test&status=COMPLETED&dbName=" + DB)
            .getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals(runId, found.getJSONObject(0).getIntValue("id"));
        assertEquals(0, get("/tpch/result?current=1&pageSize=5&desc=jobs-test&status=FAILED").getLongValue("total"));
        assertEquals(runId, get("/tpch/lastRunArgs").getJSONObject("data").getIntValue("id"));
        // Comparing the load with the run returns both task results.
        JSONObject compare = get("/tpch/result/compare?id1=" + loadId + "&id2=" + runId);
        assertEquals(2, compare.getJSONObject("data").getJSONArray("taskResultList").size(), message(compare));
        JSONObject multi = post("/tpch/result/compareMulti", Map.of("idList", List.of(runId)));
        assertEquals(1, multi.getJSONObject("data").getJSONArray("taskResultList").size());
    }

    @Test
    @Order(5)
    void allQueriesRunStopsDuringItsFirstQuery() throws Exception {
        // All queries, with only a query-0 hint.
        assertEquals(200, errCode(post("/tpch/run", Map.of("allQueries", true,
            "queryHints", List.of(Map.of("queryId", 0, "hint", "join_cache_level=2"))))));
        JSONObject task = lastTask();
        // All 22 queries are listed as soon as the run starts.
        assertEquals(22, task.getJSONArray("queryList").size());
        assertEquals("RUNNING", get("/tpch/status").getString("data"));
        // 1.5 s in, still inside the first query, so the stop hits a running query.
        Thread.sleep(1500);
        assertEquals(200, errCode(post("/tpch/stop", null)));
        assertEquals("IDLE", get("/tpch/status").getString("data"));
        // Up to 120 polls for the record to settle as FAILED.
        assertEquals("FAILED", awaitTaskEnd(120).getString("status"), "a stopped run fails");

        assertEquals(200, errCode(call(HttpMethod.DELETE, "/tpch/result", Map.of("idList", List.of(task.getIntValue("id"))))));
        assertTrue(get("/tpch/result?current=1&pageSize=5&id=" + task.getIntValue("id")).getJSONArray("data").isEmpty());
        // With the stopped run deleted, the newest record is again the hinted run.
        assertEquals(runId, lastTask().getIntValue("id"));
    }

    @Test
    @Order(6)
    void plansAreParsedAndCompared() {
        // Nodes carry a level, 0 at the root, and node text that can be indented, hence the trim.
        JSONArray plan = get("/tpch/queryPlan?queryId=3&hint=join_cache_level=2").getJSONArray("data");
        assertEquals(0, plan.getJSONObject(0).getIntValue("level"));
        assertTrue(plan.stream().anyMatch(n -> ((JSONObject) n).getString("node").trim().equals("LogicalView(lineitem)")),
            plan.toJSONString());
        // Query 15 has a plan with no hint.
        assertFalse(get("/tpch/queryPlan?queryId=15").getJSONArray("data").isEmpty());

        // For query 18, no hint and join_cache_level=2 give the same plan: message 'same', and
        // every plan2 node has color 0.
        JSONObject same = get("/tpch/comparePlan?queryId=18&hint1=&hint2=join_cache_level=2").getJSONObject("data");
        assertEquals("same", same.getString("message"));
        assertTrue(same.getJSONArray("plan2").stream().allMatch(n -> ((JSONObject) n).getIntValue("color") == 0));

        // Turning semijoin off changes query 18's plan. The roots stay color 0, and each side has
        // at least one node with color 1.
        JSONObject diff = get("/tpch/comparePlan?queryId=18&hint1=&hint2=optimizer_switch='semijoin=off'")
            .getJSONObject("data");
        assertEquals("different", diff.getString("message"));
        assertEquals("optimizer_switch='semijoin=off'", diff.getString("hint2"));
        for (String key : new String[] {"plan1", "plan2"}) {
            JSONArray nodes = diff.getJSONArray(key);
            assertEquals(0, nodes.getJSONObject(0).getIntValue("color"), "the roots are equal");
            assertTrue(nodes.stream().anyMatch(n -> ((JSONObject) n).getIntValue("color") == 1), key);
        }
    }
}
