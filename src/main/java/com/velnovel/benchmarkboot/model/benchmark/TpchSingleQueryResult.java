package com.velnovel.benchmarkboot.model.benchmark;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Seconds one TPC-H query took, formatted with two decimals.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpchSingleQueryResult {
    private int queryId;

    private String seconds;
}
