/*
 * Unchecked exception built from a message or a cause; with a cause, getMessage returns the
 * cause's toString().
 */
package com.velnovel.benchmarkboot.exception;

public class QueryFailedException extends RuntimeException {
    public QueryFailedException(String message) {
        super(message);
    }

    public QueryFailedException(Throwable cause) {
        super(cause);
    }
}
