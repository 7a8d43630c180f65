/*
 * Request body with a list of job ids. @NotNull rejects only a missing list, so an empty list or
 * null elements still pass validation.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiIdReq {
    @ApiModelProperty(value = "任务ID列表", example = "[1, 2]")
    @NotNull(message = "idList不能为空")
    private List<Integer> idList;
}
