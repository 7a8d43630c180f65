/*
 * Carries TPC-H data-preparation settings read from a JSON map and checks them through the shared
 * bean validator before preparation starts. Size and partition bounds live in the constraint
 * annotations, and prepareValidate turns a reported violation into an IllegalArgumentException.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.model.ServerConstants;

import javax.validation.ConstraintViolation;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class TpchPrepareProperty extends BaseRunProperty {
    /**
     * 任务参数 文件规模
     */
    @Min(value = 1, message = "数据集规模不能小于1GB")
    @Max(value = 1000, message = "数据集规模暂不支持超过1TB")
    private int gb;

    /**
     * 任务参数 分片个数
     */
    @Nullable
    @Min(value = 8, message = "分片数不能小于8")
    @Max(value = 4096, message = "分片数不能超过4096")
    private Integer partitions;

    /**
     * Zero is allowed, and it is what from() stores when the map has no "threads" key.
     */
    @Min(value = 0, message = "并发度不能低于0")
    private int parallelism;

    private boolean skipCreateTable = false;

    public static TpchPrepareProperty from(JSONObject propertyMap) {
        TpchPrepareProperty tpchPrepareProperty = new TpchPrepareProperty();
        tpchPrepareProperty.setGb(propertyMap.getIntValue("gb"));
        // getInteger keeps a missing key as null, which @Nullable permits and the 8 to 4096 bounds
        // do not check; getIntValue above turns a missing gb into 0, which fails the 1 GB minimum.
        tpchPrepareProperty.setPartitions(propertyMap.getInteger("partitions"));
        tpchPrepareProperty.setParallelism((Integer) propertyMap.getOrDefault("threads", 0));
        tpchPrepareProperty.setSkipCreateTable((Boolean) propertyMap.getOrDefault("skipCreateTable", false));
        return tpchPrepareProperty;
    }

    @Override
    public void prepareValidate() {
        // The loop throws on its first iteration, so only one message reaches the caller even when
        // several constraints fail, and which one depends on the set's iteration order.
        for (ConstraintViolation<TpchPrepareProperty> violation : ServerConstants.VALIDATOR.validate(this)) {
            throw new IllegalArgumentException(violation.getMessage());
        }
    }
}
