/*
 * Request to explain one TPC-H query; the queryId must lie within the TpchQuery bounds, and an
 * optional hint string of space-separated key=value settings applies to it.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import com.velnovel.benchmarkboot.model.benchmark.TpchQuery;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.springframework.lang.Nullable;

@Data
public class ExplainQueryReq {
    @ApiModelProperty(value = "TPCH query ID", example = "1")
    @NotNull
    @Min(TpchQuery.MIN_QUERY_ID)
    @Max(TpchQuery.MAX_QUERY_ID)
    private Integer queryId;

    @ApiModelProperty(value = "使用Hint", example = "ENABLE_BKA_JOIN=false PARALLELISM=128")
    @Nullable
    private String hint;
}
