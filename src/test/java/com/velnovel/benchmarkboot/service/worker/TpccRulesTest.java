/*
 * Checks the TPC-C pieces that read tool output and hold run settings. TpccTpmcProcessor turns
 * time-stamped tpmC lines into records and keeps state between calls, so its lines are fed in
 * order. TpccAccessor.processLine reads the summary line into the run record of the TpccContext
 * singleton and saves it through a repository, here a Mockito mock set by reflection. The property
 * and run-info classes are checked for load and run limits and for converting run time between
 * minutes and seconds.
 */
package com.velnovel.benchmarkboot.service.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.TpccRunInfo;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.benchmark.TpccContext;
import com.velnovel.benchmarkboot.model.benchmark.TpccTpmcProcessor;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TpccPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpccProperty;
import com.velnovel.benchmarkboot.repo.TpccRunRepository;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the TPC-C jobs rest on: reading tpmC lines and the summary line, the load and run
 * checks, and the minutes/seconds of a run record.
 */
class TpccRulesTest {

    /**
     * Values go in as given, so a value of the wrong type reaches TpccProperty.from unconverted.
     */
    private static TpccProperty property(Map<String, Object> values) {
        return TpccProperty.from(new JSONObject(values));
    }

    @Test
    void tpmcLinesGiveTimeAndValue() {
        // One processor serves the whole test, because whether a zero is skipped depends on the
        // lines it has already seen.
        TpccTpmcProcessor p = new TpccTpmcProcessor();
        String prefix = "[2026/12/17 22:28:51.470] [INFO] Running Average tpmTOTAL: 6156.00    Current tpmC: ";
        // the first value is skipped when it starts with zero, later zeros are kept
        assertNull(p.processLine(prefix + "0.00\tMemory Usage: 10MB / 388MB"));
        // The value ends at the tab. The record's date is the time of day from the bracketed
        // stamp, without milliseconds.
        QpsDataRecord r = p.processLine(prefix + "2820.50\tMemory Usage: 10MB / 388MB");
        assertEquals("22:28:51", r.getDate());
        assertEquals("tpmC", r.getType());
        assertEquals(2820.5f, r.getValue(), 0.001);
        // After a first value has been read, a zero comes back as a record.
        assertEquals(0f, p.processLine(prefix + "0.00 more").getValue(), 0.001);

        // Lines with no bracketed stamp, no Current tpmC field, or too little text give null,
        // while a field that is not a number throws.
        assertNull(p.processLine("22:28:44,642 [main] INFO  Current tpmC: 12.00"), "not a time-stamped line");
        assertNull(p.processLine("[2026/12/17 22:28:51.470] [INFO] Running Average tpmTOTAL: 6156.00"));
        assertNull(p.processLine("[short]"));
        assertThrows(NumberFormatException.class, () -> p.processLine(prefix + "n/a"));
    }

    private static TpccAccessor accessor() {
        // These paths are only handed to the constructor. No run reads them in this test.
        PathConfigConstant paths = new PathConfigConstant();
        paths.TPCC_HOME = "stubs/tpcc";
        paths.TPCC_CONF = "target/props.velnovel";
        paths.TPCC_ORIGIN_CONF = "stubs/tpcc/props.mysql";
        return new TpccAccessor(paths);
    }

    @Test
    void summaryLineSetsTheRunsTpmC() {
        TpccAccessor accessor = accessor();
        TpccRunRepository repo = mock(TpccRunRepository.class);
        // tpccRunRepository is set by reflection, which puts the mock in place of the repository
        // the accessor would otherwise hold.
        ReflectionTestUtils.setField(accessor, "tpccRunRepository", repo);
        TpccContext context = TpccContext.getInstance();
        // The context is a singleton. Its run info is kept here and put back in finally, so other
        // tests see it unchanged.
        TpccRunInfo saved = context.getRunInfo();
        TpccRunInfo runInfo = TpccRunInfo.from(property(Map.of("warehouses", 1, "threads", 1)), new JSONObject());
        context.setRunInfo(runInfo);
        try {
            String summary = "22:29:46,509 [Summary] INFO  Run result: Measured tpmC (NewOrders) = 5021.24";
            // The line comes back unchanged, its tpmC of 5021.24 is written to the run record, and
            // the record is saved once.
            assertEquals(summary, accessor.processLine(summary, context));
            assertEquals("5021.24", runInfo.getTpmC());
            verify(repo, times(1)).save(any(TpccRunInfo.class));

            // skipped: a '[' line, an 'm' at index 14 (the main thread), a short line, a marker before index 50
            accessor.processLine("[2026/12/17 22:29:46.509] padding padding padding (NewOrders) = 1.00", context);
            accessor.processLine("22:29:46,509 [main] INFO  Run result: Measured tpmC (NewOrders) = 2.00", context);
            accessor.processLine("x (NewOrders) = 3.00", context);
            accessor.processLine("22:29:46,509 [S] tpmC (NewOrders) = 4.00 padding padding padding", context);
            // None of the four lines changed the tpmC or caused a second save.
            assertEquals("5021.24", runInfo.getTpmC());
            verify(repo, times(1)).save(any(TpccRunInfo.class));
        } finally {
            context.setRunInfo(saved);
        }
    }

    @Test
    void shellCommandsDrainStderrWhileTheyRun() {
        TpccAccessor accessor = accessor();
        // more than a pipe buffer on stderr
        String noisy = "head -c 200000 /dev/zero >&2";
        // Both waitForProcessSuccess and newProcess must return within 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            accessor.waitForProcessSuccess(noisy);
            accessor.newProcess(noisy);
        });
    }

    @Test
    void loadAndRunChecks() {
        // at most one load thread more than warehouses
        property(Map.of("warehouses", 2, "threads", 3)).prepareValidate();
        // Two warehouses allow three load threads, four are one too many, and the message names
        // both numbers.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> TpccPrepareProperty.from(new JSONObject(Map.of("warehouses", 2, "threads", 4))).prepareValidate());
        assertEquals("4 loadWorkers is too many for warehouses: 2", e.getMessage());

        // response times are saved for runs of 300 minutes at most
        property(Map.of("warehouses", 1, "threads", 1, "time", 300, "saveTrxRt", true)).runValidate();
        // 301 minutes pass without saveTrxRt, but the same time with saveTrxRt is refused, while
        // 300 with it passed above.
        property(Map.of("warehouses", 1, "threads", 1, "time", 301)).runValidate();
        assertThrows(UnsupportedOperationException.class,
            () -> property(Map.of("warehouses", 1, "threads", 1, "time", 301, "saveTrxRt", true)).runValidate());

        // values of another type fail instead of being converted
        assertThrows(ClassCastException.class, () -> property(Map.of("warehouses", 1, "threads", 1, "time", "5")));
    }

    @Test
    void runRecordKeepsSecondsAndGivesMinutes() {
        // time is given in minutes: 10 becomes 600 seconds in the run record.
        TpccProperty p = property(Map.of("warehouses", 1, "threads", 2, "time", 10, "saveTrxRt", true,
            "useStoredProcedure", true, "newOrderRemotePercent", 1));
        TpccRunInfo run = TpccRunInfo.from(p, new JSONObject(Map.of("desc", "d")));
        assertEquals(600, run.getTime());
        assertEquals(10, run.getTimeMinutes());
        run.setTimeSec(150);
        // 150 / 60 is 2.5, stored as 2.
        assertEquals(2, run.getTimeMinutes(), "minutes are truncated");

        // a rerun gets the time in seconds and the extra settings from the record
        run.setTimeSec(600);
        // from reads the record's seconds back as minutes, 600 / 60 = 10, and restores
        // newOrderRemotePercent 1 and both flags.
        TpccProperty again = TpccProperty.from(run);
        assertEquals(10, again.getTimeMins());
        assertEquals(1, again.getNewOrderRemotePercent());
        assertEquals(true, again.isSaveTrxRt() && again.isUseStoredProcedure());

        // the rerun record copies no extra, so its property falls back to the defaults
        TpccProperty fromCopy = TpccProperty.from(TpccRunInfo.from(run));
        assertEquals(10, fromCopy.getTimeMins());
        assertEquals(10, fromCopy.getNewOrderRemotePercent());
        assertEquals(15, fromCopy.getPaymentRemotePercent());
        assertEquals(false, fromCopy.isSaveTrxRt() || fromCopy.isUseStoredProcedure());

        // lastRunArgs converts in place: seconds become minutes once
        run.convertToMinutes();
        assertEquals(10, run.getTime());
        // A record built from load settings alone has no run time and reads 0.
        assertEquals(0, TpccRunInfo.from(TpccPrepareProperty.from(new JSONObject(Map.of("warehouses", 1, "threads", 1))))
            .getTime());
    }
}
