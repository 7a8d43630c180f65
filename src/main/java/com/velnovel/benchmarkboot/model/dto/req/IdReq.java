/*
 * Request body with one job id, marked @NotNull so validation reports a missing id.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class IdReq {
    @ApiModelProperty(value = "任务ID", example = "1")
    @NotNull(message = "id不能为空")
    private Integer id;
}
