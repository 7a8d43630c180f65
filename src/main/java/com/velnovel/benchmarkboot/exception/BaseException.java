package com.velnovel.benchmarkboot.exception;

/**
 * An error that carries its own code into the status envelope.
 */
public class BaseException extends RuntimeException {
    private final int code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
