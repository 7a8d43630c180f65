/*
 * Unchecked exception that only carries a caller-supplied message.
 */
package com.velnovel.benchmarkboot.exception;

public class LogNotFoundException extends RuntimeException {
    public LogNotFoundException(String message) {
        super(message);
    }
}
