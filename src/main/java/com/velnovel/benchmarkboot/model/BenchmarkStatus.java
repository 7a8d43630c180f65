/*
 * Three states declared in the order IDLE, PREPARING, RUNNING, which fixes their ordinal values.
 */
package com.velnovel.benchmarkboot.model;

/**
 * 负载状态
 */
public enum BenchmarkStatus {
    IDLE,
    PREPARING,
    RUNNING,
    ;
}
