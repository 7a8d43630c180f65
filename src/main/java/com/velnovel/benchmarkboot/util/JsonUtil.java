/*
 * Copies every entry of subObj into dstObj, overwriting shared keys; a null or empty subObj leaves
 * dstObj unchanged.
 */
package com.velnovel.benchmarkboot.util;

import com.alibaba.fastjson.JSONObject;

import javax.validation.constraints.NotNull;

public class JsonUtil {
    public static void mergeJson(@NotNull JSONObject dstObj, JSONObject subObj) {
        if (subObj == null || subObj.isEmpty()) {
            return;
        }
        dstObj.putAll(subObj);
    }
}
