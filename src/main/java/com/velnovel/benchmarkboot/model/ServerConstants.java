/*
 * Holds shared constants for the benchmark server, plus one Bean Validation validator. The
 * validator is built once when the class is first initialized and shared by every caller through
 * VALIDATOR.
 */
package com.velnovel.benchmarkboot.model;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class ServerConstants {
    public static final String SYSBENCH_NAME = "Sysbench";
    public static final String TPCC_NAME = "TPC-C";
    public static final String TPCH_NAME = "TPC-H";
    public static final String TRANSFER_NAME = "Transfer";
    public static final int BUFFERED_CURRENT_RESULT_COUNT = 1000;
    public static final int BUFFERED_QPS_COUNT = 3600;
    // 日志结束标记
    public static final String BENCHMARK_LOG_END_MARK = "BENCHMARK_LOG_END_MARK";
    public static final int MAX_BATCH_DELETE_COUNT = 10;
    public static final String CREATED_AT_COLUMN_NAME = "createdAt";
    public static final String DEFAULT_SHELL = "bash";
    /**
     * A date-format pattern rather than literal suffix text.
     */
    public static final String LOG_FILE_DATE_SUFFIX = "yyyyMMdd-HH-mm-ss";
    public static final String TPCC_RESULT_DIR_PREFIX = "my_result_";
    public static final int DEFAULT_TPCC_NEW_ORDER_REMOTE_PERCENT = 10;
    public static final int DEFAULT_TPCC_PAYMENT_REMOTE_PERCENT = 15;

    public static final ValidatorFactory factory;
    public static final Validator VALIDATOR;

    static {
        // buildDefaultValidatorFactory throws if no Bean Validation provider is on the classpath.
        // In a static block that surfaces as ExceptionInInitializerError on first use of the
        // class.
        factory = Validation.buildDefaultValidatorFactory();
        VALIDATOR = factory.getValidator();
    }
}
