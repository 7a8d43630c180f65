/*
 * Extends a stored run record with two lists decoded from its JSON text: the queries with their
 * hints, and the per-query results. The from factory copies each base field across and parses the
 * two JSON strings with fastjson. Any parse failure becomes a null list instead of an error.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

import com.alibaba.fastjson.JSONArray;
import com.velnovel.benchmarkboot.entity.TpchRunInfo;
import com.velnovel.benchmarkboot.model.benchmark.QueryIdWithHint;
import com.velnovel.benchmarkboot.model.benchmark.TpchSingleQueryResult;

import java.util.List;

public class TpchRunInfoRsp extends TpchRunInfo {
    private List<TpchSingleQueryResult> resultList;

    private List<QueryIdWithHint> queryList;

    /**
     * Returns null for a null record. Because it builds a new object and copies fields one by one,
     * a field later added to the base class stays unset here until a matching set call is added.
     */
    public static TpchRunInfoRsp from(TpchRunInfo runInfo) {
        if (runInfo == null) {
            return null;
        }
        TpchRunInfoRsp result = new TpchRunInfoRsp();
        result.setId(runInfo.getId());
        result.setDbName(runInfo.getDbName());
        result.setAllQueries(runInfo.isAllQueries());
        // getQueryHints is parsed into queryList and getResult into resultList; the raw strings
        // themselves are not set on the response.
        result.setQueryList(parseQueryList(runInfo.getQueryHints()));
        result.setResultList(parseResultList(runInfo.getResult()));
        result.setTotal(runInfo.getTotal());
        result.setDesc(runInfo.getDesc());
        result.setDbParams(runInfo.getDbParams());
        result.setPerson(runInfo.getPerson());
        result.setCreatedAt(runInfo.getCreatedAt());
        result.setStatus(runInfo.getStatus());
        result.setLogFilePath(runInfo.getLogFilePath());
        return result;
    }

    private static List<QueryIdWithHint> parseQueryList(String queryHints) {
        try {
            return JSONArray.parseArray(queryHints, QueryIdWithHint.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static List<TpchSingleQueryResult> parseResultList(String result) {
        try {
            return JSONArray.parseArray(result, TpchSingleQueryResult.class);
        } catch (Exception e) {
            return null;
        }
    }

    public List<TpchSingleQueryResult> getResultList() {
        return this.resultList;
    }

    public List<QueryIdWithHint> getQueryList() {
        return this.queryList;
    }

    public void setResultList(final List<TpchSingleQueryResult> resultList) {
        this.resultList = resultList;
    }

    public void setQueryList(final List<QueryIdWithHint> queryList) {
        this.queryList = queryList;
    }
}
