/*
 * Request to compare two execution plans of one TPC-H query, each under its own optional hint
 * string; queryId must be present and fall within the TpchQuery ID bounds.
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
public class ComparePlanReq {
    @ApiModelProperty(value = "TPCH query ID", example = "1")
    @NotNull
    @Min(TpchQuery.MIN_QUERY_ID)
    @Max(TpchQuery.MAX_QUERY_ID)
    private Integer queryId;

    /**
     * Space-separated key=value settings, as in the example; hint2 is the second side of the
     * comparison.
     */
    @ApiModelProperty(value = "使用Hint", example = "ENABLE_BKA_JOIN=false PARALLELISM=128")
    @Nullable
    private String hint1;

    @ApiModelProperty(value = "使用Hint", example = "ENABLE_BKA_JOIN=true PARALLELISM=128")
    @Nullable
    private String hint2;
}
