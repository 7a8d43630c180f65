package com.velnovel.benchmarkboot.model.dto.rsp;

public class MultiLineMessageBuilder {
    private final StringBuilder stringBuilder;

    public MultiLineMessageBuilder() {
        this.stringBuilder = new StringBuilder(32);
    }

    public MultiLineMessageBuilder(int capacity) {
        this.stringBuilder = new StringBuilder(capacity);
    }

    /**
     * Every line ends with a newline, the last one included.
     */
    public void appendLine(String str) {
        stringBuilder.append(str).append('\n');
    }

    /**
     * Clears the buffer after reading it, so a second call without appends returns an empty
     * string.
     */
    public String build(){
        final String res = stringBuilder.toString();
        stringBuilder.setLength(0);
        return res;
    }
}
