/*
 * Carries paging parameters for a table query: current page, page size, total row count and a map
 * of extra conditions. The getters replace a null or non-positive page with 1 and a null or
 * non-positive size with 10. getOffset and getTotalPageNo read through those getters, so they work
 * on the replaced values while the stored fields keep what was set.
 */
package com.velnovel.benchmarkboot.model;

import com.velnovel.benchmarkboot.model.dto.req.PagerReq;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格分页查询的请求载体
 * 不带排序
 *
 * @param <T>
 */
public class Pager<T> {
    public static final int DEFAULT_PAGE_NO = 1;
    public static final int DEFAULT_PER_PAGE = 10;
    // 当前页
    private Integer current;
    // 总数量
    private Long total = 0L;
    // 每页数量
    private Integer pageSize;
    // 扩展字段，用来装除直接对应表字段外的其他条件
    private Map<String, Object> extras;

    /**
     * Leaves extras null, unlike the two-argument constructor, which starts with an empty map.
     */
    public Pager() {
    }

    public Pager(PagerReq pagerReq) {
        this(pagerReq.getCurrent(), pagerReq.getPageSize());
    }

    public Pager(Integer current, Integer count) {
        this.current = current;
        this.pageSize = count;
        this.extras = new HashMap<>();
    }

    public Integer getOffset() {
        // Example: current 3 and size 10 give offset 20; a null or zero current counts as page 1,
        // giving 0.
        return (getCurrent() - 1) * getPageSize();
    }

    public Long getTotalPageNo() {
        // Ceiling division: total 25 with size 10 gives 2 plus 1 for the remainder, so 3 pages; a
        // total of 0 gives 0 pages.
        return total % getPageSize() == 0 ?
                total / getPageSize()
                : total / getPageSize() + 1;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public Integer getCurrent() {
        return (current != null && current > 0) ? current : DEFAULT_PAGE_NO;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Integer getPageSize() {
        return (pageSize != null && pageSize > 0) ? pageSize : DEFAULT_PER_PAGE;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
