/*
 * Carries 1-based paging input. The getters never return null or a non-positive value: they
 * substitute page 1 and 10 rows per page. The annotations sit on the fields, so validation sees
 * the raw values, while callers reading through the getters get the defaults.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class PagerReq {
    public static final int DEFAULT_PAGE_NO = 1;
    public static final int DEFAULT_PER_PAGE = 10;

    @ApiModelProperty(value = "当前页码，从1开始", example = "1")
    @NotNull
    @Min(value = DEFAULT_PAGE_NO, message = "页码必须为正整数")
    private Integer current;

    @ApiModelProperty(value = "每页条数", example = "10")
    @NotNull
    @Min(value = 1, message = "每页条数必须为正整数")
    private Integer pageSize;

    public PagerReq(){}

    public PagerReq(Integer current, Integer pageSize) {
        this.current = current;
        this.pageSize = pageSize;
    }

    public Integer getCurrent() {
        // For example, current = 0 or null gives 1, and current = 3 gives 3.
        return (current != null && current > 0) ? current : DEFAULT_PAGE_NO;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Integer getPageSize() {
        // For example, pageSize = -5 or null gives 10, and pageSize = 20 gives 20.
        return (pageSize != null && pageSize > 0) ? pageSize : DEFAULT_PER_PAGE;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
