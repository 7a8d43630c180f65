package com.velnovel.benchmarkboot.exception;

/**
 * Error codes reported in the status envelope.
 */
public enum BaseExceptionEnum {
    INVALID_PARAMETER(400);

    private final int code;

    BaseExceptionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
