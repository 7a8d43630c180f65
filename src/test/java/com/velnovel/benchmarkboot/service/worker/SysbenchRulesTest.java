/*
 * Feeds sysbench output lines through SysbenchAccessor and SysbenchQpsProcessor and checks the
 * values they extract, then tests StatUtil.mergeQpsList and the id checks of SysbenchService. The
 * accessor's saveRunInfo is replaced by a no-op, so processing lines fills the run record held by
 * the SysbenchContext singleton without storing it.
 */
package com.velnovel.benchmarkboot.service.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchQpsProcessor;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.SysbenchProperty;
import com.velnovel.benchmarkboot.service.impl.SysbenchService;
import com.velnovel.benchmarkboot.util.StatUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules the sysbench jobs rest on: reading sysbench's output and merging or checking results.
 */
class SysbenchRulesTest {
    /**
     * One per-interval report line. Its qps field, 2674178.20, is the value the processor is
     * expected to read.
     */
    private static final String INTERVAL =
        "[ 15s ] thds: 64 tps: 133708.91 qps: 2674178.20 (r/w/o: 96956.32/17400.08/19352.51) lat (ms,95%): 30.81";

    private static SysbenchAccessor accessor() {
        PathConfigConstant paths = new PathConfigConstant();
        paths.SYSBENCH_CONF = "sysb.conf";
        // An anonymous subclass makes saveRunInfo do nothing and leaves the rest of the accessor
        // as is.
        return new SysbenchAccessor(paths) {
            @Override
            public void saveRunInfo(ILoggedBenchmarkRunInfo runInfo) {
            }
        };
    }

    @Test
    void summaryLinesFillTheRunRecord() {
        JSONObject req = JSONObject.parseObject("{\"tables\":1,\"tableSize\":10,\"threads\":1}");
        SysbenchRunInfo runInfo = SysbenchRunInfo.from(SysbenchProperty.from(req), req);
        // processLine writes into the run info the context holds, so that info must be set before
        // any line is fed.
        SysbenchContext.getInstance().setRunInfo(runInfo);
        SysbenchAccessor accessor = accessor();
        // Each line comes back unchanged. tps and qps are taken from the per-sec figures, latency
        // from the avg line.
        for (String line : List.of("    transactions:                        2013   (669.85 per sec.)",
            "    queries:                             40260  (13396.99 per sec.)",
            "    ignored errors:                      0      (0.00 per sec.)",
            "         min:                                    1.18",
            "         avg:                                    2.98",
            "    transactions:                        2013",
            INTERVAL, "")) {
            assertEquals(line, accessor.processLine(line, SysbenchContext.getInstance()));
        }
        // The second transactions line has no per-sec figure, and the interval and empty lines
        // leave the record alone, so the values still come from the first lines.
        assertEquals("669.85", runInfo.getTps());
        assertEquals("13396.99", runInfo.getQps());
        assertEquals("2.98", runInfo.getLatency());
    }

    @Test
    void intervalLinesGiveQps() {
        SysbenchQpsProcessor processor = new SysbenchQpsProcessor();
        assertEquals(2674178.20f, processor.processQps(INTERVAL));
        QpsDataRecord record = processor.processLine(INTERVAL);
        assertEquals("QPS", record.getType());
        assertEquals(2674178.20f, record.getValue());
        // A summary queries line is not an interval line and gives null.
        assertNull(processor.processQps("    queries:                             40260  (13396.99 per sec.)"));
        assertNull(processor.processLine("[ 1s ] thds: 2"));
        // Two processLine calls have been made, one returning a record and one returning null, and
        // the counter reads 2.
        assertEquals(2, processor.getCurLine());
        // A qps field that is not a number throws instead of returning null.
        assertThrows(NumberFormatException.class, () -> processor.processQps("[ 1s ] qps: abc"));
    }

    @Test
    void mergeInterleavesBothSeries() {
        List<QpsDataRecord> a = List.of(new QpsDataRecord("t", "QPS", 1f), new QpsDataRecord("t", "QPS", 2f),
            new QpsDataRecord("t", "QPS", 3f));
        List<QpsDataRecord> b = List.of(new QpsDataRecord("t", "QPS", 10f));
        // Records are interleaved by index, each date is replaced by that index, and the type gets
        // the series id after a dash. Once b runs out, only a's records follow.
        List<QpsDataRecord> merged = StatUtil.mergeQpsList(a, 7, b, 8, "QPS");
        assertEquals(List.of("0 QPS-7 1.0", "0 QPS-8 10.0", "1 QPS-7 2.0", "2 QPS-7 3.0"), merged.stream()
            .map(r -> r.getDate() + " " + r.getType() + " " + r.getValue()).collect(Collectors.toList()));
        // An empty second series is refused.
        assertThrows(IllegalArgumentException.class,
            () -> StatUtil.mergeQpsList(a, 7, Collections.emptyList(), 8, "QPS"));
    }

    @Test
    void idListsAreCheckedBeforeUse() {
        SysbenchService service = new SysbenchService(new PathConfigConstant(), accessor());
        // A null id list is refused with the message shown, and an empty list given to
        // compareResult yields an empty result list.
        assertEquals("Empty id list",
            assertThrows(IllegalArgumentException.class, () -> service.delete(null)).getMessage());
        assertTrue(service.compareResult(Collections.emptyList()).getTaskResultList().isEmpty());
    }
}
