/*
 * Request body naming two job ids to compare; @NotNull marks both as required when the body is
 * validated.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class IdCompareReq {
    @ApiModelProperty(value = "任务ID", example = "1")
    @NotNull(message = "id1不能为空")
    private Integer id1;

    @ApiModelProperty(value = "任务ID", example = "2")
    @NotNull(message = "id2不能为空")
    private Integer id2;
}
