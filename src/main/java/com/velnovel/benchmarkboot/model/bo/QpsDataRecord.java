package com.velnovel.benchmarkboot.model.bo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One chart point: the time (or position) label, the series name and its value.
 */
@Data
@AllArgsConstructor
public class QpsDataRecord {
    private String date;

    private String type;

    private Float value;
}
