package com.velnovel.benchmarkboot.model.dto.rsp;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of records with the paging position and the total row count.
 */
@Getter
@Setter
public class PagerResponseDto<T> extends ResponseDto<List<T>> {
    private Integer current;

    private Integer pageSize;

    private long total;

    public PagerResponseDto(List<T> data) {
        super(data);
    }
}
