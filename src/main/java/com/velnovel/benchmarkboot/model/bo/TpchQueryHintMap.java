/*
 * Turns a JSON array of queryId and hint entries into per-query hint strings, where queryId 0 sets
 * a base hint. That base hint is prefixed to entries that come after it and is used for queries
 * without their own hint. The constructor fills both a lookup map and the ordered list of queries
 * to run, and toJsonStr serialises that list once and reuses the result.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.model.benchmark.QueryIdWithHint;
import com.velnovel.benchmarkboot.model.benchmark.TpchQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * jsonObjectList 格式：
 * [
 *     {
 *         "queryId":    0,                                  // 固定格式  queryId == 0 为全局 queryHint;
 *         "hint":     ""                                  // hint 格式
 *     },
 *     { ... }
 * ]
 */
public class TpchQueryHintMap {
    public static final int ALL_QUERY_ID = 0;

    private final Map<Integer, String> queryHintMap = new HashMap<>(32);
    /**
     * Holds only the queries given in the input, in input order, unless allQueries is set; in that
     * case it holds every id from MIN_QUERY_ID to MAX_QUERY_ID instead.
     */
    private final List<QueryIdWithHint> queryIdWithHints = new ArrayList<>(TpchQuery.MAX_QUERY_ID);
    private String baseHint = "";
    private String jsonStrCache = null;

    private static final char[] ILLEGAL_CHARS = new char[] {'/', '*'};

    public TpchQueryHintMap(JSONArray queryHints, boolean allQueries) {
        if (queryHints == null) {
            // With no hints the list stays empty even when allQueries is true, so toJsonStr yields
            // "[]".
            return; // early return
        }
        for (int i = 0; i < queryHints.size(); i++) {
            JSONObject jsonObject = queryHints.getJSONObject(i);
            int queryId = getQueryId(jsonObject);
            String hint = getHint(jsonObject);
            // A hint containing '/' or '*' aborts the whole construction.
            if (StringUtils.containsAny(hint, ILLEGAL_CHARS)) {
                throw new IllegalArgumentException("Illegal chars in hint");
            }
            if (queryId == ALL_QUERY_ID) {
                baseHint = hint;
            } else {
                // Merging happens as each entry is read, so order matters: with [{0,"A"},{3,"B"}]
                // query 3 gets "A B", but with the entries reversed it keeps just "B", while
                // queries without entries still fall back to "A".
                hint = mergeHintWithBase(hint);
                queryHintMap.put(queryId, hint);
                if (!allQueries) {
                    queryIdWithHints.add(new QueryIdWithHint(queryId, hint));
                }
            }
        }
        if (allQueries) {
            for (int i = TpchQuery.MIN_QUERY_ID; i <= TpchQuery.MAX_QUERY_ID; i++) {
                // getHint falls back to baseHint, so ids absent from the input still run, with the
                // base hint or with an empty string if none was given.
                queryIdWithHints.add(new QueryIdWithHint(i, getHint(i)));
            }
        }
    }

    public String toJsonStr() {
        // The cache is never reset; the list is filled only in the constructor, so the first
        // result stays valid.
        if (jsonStrCache != null) {
            return jsonStrCache;
        }
        jsonStrCache = JSONArray.toJSONString(queryIdWithHints);
        return jsonStrCache;
    }

    public boolean containsId(int queryId) {
        return queryHintMap.containsKey(queryId);
    }

    public String getHint(int queryId) {
        return queryHintMap.getOrDefault(queryId, baseHint);
    }

    private String mergeHintWithBase(String hint) {
        if (baseHint.isEmpty()) {
            return hint;
        } else if (hint == null) {
            return baseHint;
        } else {
            return baseHint + " " + hint;
        }
    }

    private int getQueryId(JSONObject jsonObject) {
        return jsonObject.getIntValue("queryId");
    }

    private String getHint(JSONObject jsonObject) {
        return (String) jsonObject.getOrDefault("hint", "");
    }
}
