/*
 * Decides how many partitions to use when preparing data, either taking an explicit positive count
 * or deriving one from the data node count of the benchmark database.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareDataUtil {

    private static final Logger log = LoggerFactory.getLogger(PrepareDataUtil.class);

    /**
     * Bounds and multiplier for the derived count; an explicit count is not clamped by them.
     */
    static final int MIN_PARTITIONS = 24;
    static final int MAX_PARTITIONS = 4096;
    static final int PARTITIONS_PER_DN = 4;

    public static final int UNSET_PARTITIONS = -1;

    private PrepareDataUtil() {}

    public static int calcPartitions(int partitions) {
        // Any positive request is returned as is.
        if (partitions > 0) {
            return partitions;
        } else if (partitions == UNSET_PARTITIONS) {
            int dnCount;
            try {
                dnCount = JdbcUtil.getDnCount(BenchmarkContext.getInstance().getBenchmarkDbInfo());
            } catch (SQLException e) {
                log.error(e.getMessage());
                // If the node count cannot be read, it is taken as MIN_PARTITIONS, giving 24 * 4 =
                // 96 partitions.
                dnCount = MIN_PARTITIONS;
            }
            // Example: 3 nodes give 12, raised to 24; 2000 nodes give 8000, cut to 4096.
            partitions = dnCount * PARTITIONS_PER_DN;
            partitions = Math.min(partitions, MAX_PARTITIONS);
            partitions = Math.max(partitions, MIN_PARTITIONS);
            log.info("Using partition count: {}, MAX={}, MIN={}", partitions, MAX_PARTITIONS, MIN_PARTITIONS);
            return partitions;
        } else {
            // Zero and negatives other than -1 are rejected.
            throw new IllegalArgumentException("illegal partitions: " + partitions);
        }
    }

}
