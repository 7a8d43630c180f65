/*
 * Unchecked exception with a fixed message; code that catches UnsupportedOperationException also
 * catches it.
 */
package com.velnovel.benchmarkboot.exception;

public class HistoryNotSupportException extends UnsupportedOperationException {
    public HistoryNotSupportException() {
        super("Run history is not supported");
    }
}
