/*
 * Four states of a single run, with ordinals fixed by declaration order.
 */
package com.velnovel.benchmarkboot.model;

/**
 * 指当次工作相关状态
 */
public enum RunningStatus {
    READY,
    RUNNING,
    COMPLETED,
    FAILED,
    ;
}
