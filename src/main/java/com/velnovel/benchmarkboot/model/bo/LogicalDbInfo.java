/*
 * Pairs a logical database name with the mode used to create it.
 */
package com.velnovel.benchmarkboot.model.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class LogicalDbInfo {

    private String dbName;
    private CreateDbMode dbMode;

}
