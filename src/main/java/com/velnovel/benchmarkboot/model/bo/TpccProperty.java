/*
 * Holds TPC-C run settings and checks them before data loading and before a run: warehouse count,
 * thread count, run minutes, the two remote-percent values and two boolean switches. Instances
 * come from either a JSON request map or a stored TpccRunInfo, whose extra text is parsed as JSON
 * for the optional settings. Missing optional keys fall back to ServerConstants defaults or false.
 * prepareValidate limits threads against warehouses and physical memory, while runValidate only
 * rejects saving per-transaction response times on runs over 300 minutes.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.TpccRunInfo;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class TpccProperty extends BaseRunProperty {
    /**
     * Used only by the JSON constructor when the "time" key is absent; from(TpccRunInfo) takes the
     * minutes straight from the stored record.
     */
    private static final int DEFAULT_RUN_TIME_MINUTE = 5;

    /**
     * 任务参数 仓数
     */
    @NotNull
    @Min(value = 1, message = "仓数不能小于1")
    private final int warehouses;

    /**
     * 任务参数 并发度
     */
    @NotNull
    @Min(value = 1, message = "并发度不能小于1")
    private final int threads;

    /**
     * 任务参数 压测运行时间
     */
    @Min(value = 1, message = "运行时间不能小于1min")
    private int timeMins;

    private int newOrderRemotePercent;

    private int paymentRemotePercent;

    public static final String NEW_ORDER_REMOTE_KEY = "newOrderRemotePercent";
    public static final String PAYMENT_REMOTE_KEY = "paymentRemotePercent";

    private boolean saveTrxRt;

    public static final String SAVE_TRX_RT_KEY = "saveTrxRt";

    private boolean useStoredProcedure;

    public static final String USE_STORED_PROCEDURE_KEY = "useStoredProcedure";

    protected TpccProperty(int warehouses, int threads) {
        this.warehouses = warehouses;
        this.threads = threads;
    }

    protected TpccProperty(JSONObject propertyMap) {
        // fastjson's getIntValue yields 0 for a missing key, so an absent warehouses or threads
        // value becomes 0 here rather than failing.
        this(propertyMap.getIntValue("warehouses"), propertyMap.getIntValue("threads"));
        // Each optional value is cast straight to Integer or Boolean, so the map must carry these
        // keys as JSON numbers or booleans; a string such as "5" raises ClassCastException.
        timeMins = (Integer) propertyMap.getOrDefault("time", DEFAULT_RUN_TIME_MINUTE);
        newOrderRemotePercent = (Integer) propertyMap.getOrDefault(NEW_ORDER_REMOTE_KEY, ServerConstants.DEFAULT_TPCC_NEW_ORDER_REMOTE_PERCENT);
        paymentRemotePercent = (Integer) propertyMap.getOrDefault(PAYMENT_REMOTE_KEY, ServerConstants.DEFAULT_TPCC_PAYMENT_REMOTE_PERCENT);
        saveTrxRt = (Boolean) propertyMap.getOrDefault(SAVE_TRX_RT_KEY, false);
        useStoredProcedure = (Boolean) propertyMap.getOrDefault(USE_STORED_PROCEDURE_KEY, false);
    }

    public static TpccProperty from(JSONObject propertyMap) {
        return new TpccProperty(propertyMap);
    }

    public static TpccProperty from(TpccRunInfo runInfo) {
        TpccProperty tpccProperty = new TpccProperty(runInfo.getWarehouses(), runInfo.getThreads());
        tpccProperty.setTimeMins(runInfo.getTimeMinutes());
        try {
            // Any exception in this block, including a parse error or a value of the wrong type,
            // resets all four optional settings to their defaults, so a partly applied extra never
            // survives; timeMins, set above, is kept.
            JSONObject jsonObject = JSON.parseObject(runInfo.getExtra());
            tpccProperty.setNewOrderRemotePercent((Integer) jsonObject.getOrDefault(NEW_ORDER_REMOTE_KEY, ServerConstants.DEFAULT_TPCC_NEW_ORDER_REMOTE_PERCENT));
            tpccProperty.setPaymentRemotePercent((Integer) jsonObject.getOrDefault(PAYMENT_REMOTE_KEY, ServerConstants.DEFAULT_TPCC_PAYMENT_REMOTE_PERCENT));
            tpccProperty.setSaveTrxRt((Boolean) jsonObject.getOrDefault(SAVE_TRX_RT_KEY, false));
            tpccProperty.setUseStoredProcedure((Boolean) jsonObject.getOrDefault(USE_STORED_PROCEDURE_KEY, false));
        } catch (Exception e) {
            e.printStackTrace();
            tpccProperty.setNewOrderRemotePercent(ServerConstants.DEFAULT_TPCC_NEW_ORDER_REMOTE_PERCENT);
            tpccProperty.setPaymentRemotePercent(ServerConstants.DEFAULT_TPCC_PAYMENT_REMOTE_PERCENT);
            tpccProperty.setSaveTrxRt(false);
            tpccProperty.setUseStoredProcedure(false);
        }
        return tpccProperty;
    }

    @Override
    public void runValidate() {
        // Example: timeMins 301 with saveTrxRt true throws; 300 minutes, or any length with
        // saveTrxRt false, passes.
        if (timeMins > 300 && saveTrxRt) {
            throw new UnsupportedOperationException("Do not support saving trx rt over 300-minute running time");
        }
    }

    @Override
    public void prepareValidate() {
        // Threads may exceed warehouses by at most one: 10 warehouses allow 11 threads, and 12
        // throw.
        if (threads > warehouses + 1) {
            throw new IllegalArgumentException(threads + " loadWorkers is too many for warehouses: " + warehouses);
        }
        // default not even check mem
        double totalMemGb = -1;
        try {
            totalMemGb = ManagementFactory
                .getPlatformMXBean(OperatingSystemMXBean.class)
                .getTotalPhysicalMemorySize() / (1024.0 * 1024.0 * 1024.0);
        } catch (Exception ignored) {
            // ignore if invoke method failed
        }
        if (totalMemGb > 0) {
            // On a host with 2 GB or less, more than 10 threads is rejected; this is stricter than
            // the general rule below, which would allow up to 20 threads at 2 GB.
            if (totalMemGb <= 2 && threads > 10) {
                tooManyThreadsForImport(totalMemGb, threads);
            }
            // General limit of ten threads per GB: with 16 GB, 160 threads pass and 161 throw.
            if (threads > totalMemGb * 10) {
                tooManyThreadsForImport(totalMemGb, threads);
            }
        }
    }

    /**
     * Always throws, so each call above ends prepareValidate; the message prints memory to two
     * decimals, e.g. 1.50 GB.
     */
    private static void tooManyThreadsForImport(double totalMemGb, int threads) {
        throw new IllegalArgumentException(
            String.format("Not enough free memory[%.2f GB] for loadWorkers: %d", totalMemGb, threads));
    }
}
