package com.velnovel.benchmarkboot.util;

public class Preconditions {

    private Preconditions() {}

    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * The message is String.valueOf(errorMessage), so a bare value such as a query id is reported
     * as is.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
