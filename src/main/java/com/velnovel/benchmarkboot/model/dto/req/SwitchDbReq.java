package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * A null mode keeps the existing database and reads its mode back from the server.
 */
@Data
public class SwitchDbReq {
    @ApiModelProperty(value = "数据库名", example = "sysbench")
    @NotBlank(message = "数据库名不能为空")
    private String dbName;

    @ApiModelProperty(value = "建库模式", example = "AUTO")
    private String mode;
}
