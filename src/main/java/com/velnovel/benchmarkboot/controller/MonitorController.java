/*
 * Serves two monitoring readings taken from MonitorService: the CPU load, returned as a one-entry
 * map, and the free disk space, returned as a formatted string.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.service.MonitorService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "压测机监控统计")
@RestController
@RequestMapping("/monitor")
public class MonitorController {

    @Resource
    private MonitorService monitorService;

    @ApiOperation("获取CPU利用率")
    @GetMapping("/cpu")
    public ResponseDto<Map<String, Double>> getCpuUsage() {
        // The value is placed in a map so the JSON body holds it under the named key "cpu".
        Map<String, Double> result = new HashMap<>();
        result.put("cpu", monitorService.getCpuLoad());
        return new ResponseDto<>(result);
    }

    @ApiOperation("获取可用磁盘空间")
    @GetMapping("/freeDiskSpace")
    public ResponseDto<String> getFreeDiskSpace() {
        double freeSpaceInGb = monitorService.getFreeDiskSpaceInGb();
        // Formats the value to two decimals with a unit, so 123.456 becomes "123.46 GB".
        // String.format uses the default locale, so the decimal separator can vary.
        return new ResponseDto<>(String.format("%.2f GB", freeSpaceInGb));
    }


}
