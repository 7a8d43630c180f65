/*
 * Unchecked exception that only carries a caller-supplied message, with no extra fields.
 */
package com.velnovel.benchmarkboot.exception;

public class TaskNotFoundException extends RuntimeException {
    public TaskNotFoundException(String message) {
        super(message);
    }
}
