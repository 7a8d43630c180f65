/*
 * Pairs a query id with the hint string for that query.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryIdWithHint {
    private int queryId;

    private String hint;
}
