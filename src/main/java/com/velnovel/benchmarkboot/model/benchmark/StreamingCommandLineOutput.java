/*
 * Exposes a running command's recent output lines and its most recent line.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import java.util.Queue;

public interface StreamingCommandLineOutput {

    Queue<String> getLogQueue();

    String getLastOutputLine();

    void setLastOutputLine(String lastOutputLine);
}
