/*
 * Response payload that carries one message string.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MultiLineMessageRsp {
    private String message;
}
