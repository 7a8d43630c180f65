/*
 * Reports the host's CPU load and its free disk space in gigabytes.
 */
package com.velnovel.benchmarkboot.service;

public interface MonitorService {
    Double getCpuLoad();

    Double getFreeDiskSpaceInGb();
}
