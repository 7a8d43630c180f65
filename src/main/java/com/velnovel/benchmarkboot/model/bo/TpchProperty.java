/*
 * Holds TPC-H run settings built from a JSON map: the per-query hints, wrapped in a
 * TpchQueryHintMap, plus flags for running every query and for saving index information.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class TpchProperty extends BaseRunProperty {
    private TpchQueryHintMap queryHintMap;

    private boolean allQueries;

    protected boolean saveIndexInfo = false;

    protected TpchProperty() {
    }

    protected TpchProperty(JSONObject propertyMap) {
        JSONArray queryHints = propertyMap.getJSONArray("queryHints");
        // getBoolean returns a Boolean that is unboxed here, so the map must contain allQueries;
        // the same value also decides how the hint map fills its list of queries.
        allQueries = propertyMap.getBoolean("allQueries");
        this.queryHintMap = new TpchQueryHintMap(queryHints, allQueries);
        this.saveIndexInfo = (Boolean) propertyMap.getOrDefault("saveIndexInfo", false);
    }

    public static TpchProperty from(JSONObject propertyMap) {
        return new TpchProperty(propertyMap);
    }
}
