/*
 * Reads the host's CPU load from the platform OperatingSystemMXBean and the free space of the
 * configured data directory, converted to gigabytes.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.service.MonitorService;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MonitorServiceImpl implements MonitorService {
    @Resource
    private PathConfigConstant pathConfigConstant;

    @Override
    public Double getCpuLoad() {
        // getSystemCpuLoad returns a fraction from 0.0 to 1.0 for the whole system, or a negative
        // value when the load is unavailable.
        return ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class).getSystemCpuLoad();
    }

    @Override
    public Double getFreeDiskSpaceInGb() {
        File dataDir = new File(pathConfigConstant.DATA_DIR);
        final long freeSpace = dataDir.getFreeSpace();
        // Divides the byte count by 1024 three times, so 5368709120 bytes gives 5.0; a directory
        // that does not exist reports 0.
        return freeSpace / 1024.0 / 1024.0 / 1024.0;
    }
}
