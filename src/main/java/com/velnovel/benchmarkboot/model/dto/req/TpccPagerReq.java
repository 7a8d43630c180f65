package com.velnovel.benchmarkboot.model.dto.req;

import com.velnovel.benchmarkboot.model.RunningStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Paging plus the optional filters of the Tpcc result list; unset filters match every row.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TpccPagerReq extends PagerReq {
    private Integer id;

    private Integer threads;

    private RunningStatus status;

    private String desc;
}
