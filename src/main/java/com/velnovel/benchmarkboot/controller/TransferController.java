/*
 * REST endpoints under /transfer that drive the transfer test through TransferService with the
 * shared TransferContext. Only prepare, run, stop and getDbInfo do work. Every history endpoint
 * throws HistoryNotSupportException: rerun, lookup by id, the QPS results, both comparisons and
 * last run arguments. No run record is saved, and prepare, run and stop first call beforeCheck,
 * which requires a configured transfer database name.
 */
package com.velnovel.benchmarkboot.controller;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.exception.HistoryNotSupportException;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;
import com.velnovel.benchmarkboot.model.benchmark.TransferContext;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TransferPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TransferProperty;
import com.velnovel.benchmarkboot.model.dto.req.IdCompareReq;
import com.velnovel.benchmarkboot.model.dto.req.IdReq;
import com.velnovel.benchmarkboot.model.dto.req.MultiIdReq;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.SingleDbInfoRsp;
import com.velnovel.benchmarkboot.service.impl.BaseBenchmarkService;
import com.velnovel.benchmarkboot.service.impl.TransferService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 转账测试
 *
 */
@Api(tags = "转账测试")
@RestController
@RequestMapping("/transfer")
public class TransferController extends BaseBenchmarkController {

    private static final Logger log = LoggerFactory.getLogger(TransferController.class);

    @Resource
    private TransferService transferService;

    /**
     * Nothing is persisted: the parsed settings and the shared context go straight to the service.
     */
    @Override
    public ResponseDto prepare(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        TransferPrepareProperty property = TransferPrepareProperty.from(req);
        TransferContext context = getContext();
        transferService.prepare(property, context);
        log.info("Transfer starts to load data");

        return new ResponseDto<>();
    }

    /**
     * beforeRunCheck comes from the base class and runs after the database check. The context is
     * given no run record, so there is no id to log.
     */
    @Override
    public ResponseDto run(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        beforeRunCheck();
        TransferProperty property = TransferProperty.from(req);

        // 开始压测
        TransferContext context = getContext();
        transferService.runBenchmark(property, context);
        log.info("Transfer is running");

        return new ResponseDto<>();
    }

    @Override
    public ResponseDto stop() {
        beforeCheck();
        transferService.stop();

        return new ResponseDto<>();
    }

    /**
     * Throws HistoryNotSupportException, since this controller keeps no run history to replay.
     */
    @Override
    public ResponseDto rerun() {
        throw new HistoryNotSupportException();
    }

    @Override
    protected ILoggedBenchmarkRunInfo getRunInfoById(Integer id) {
        // Throws as well, so any operation that depends on looking up a run by id fails with
        // HistoryNotSupportException.
        throw new HistoryNotSupportException();
    }

    @Override
    protected BaseBenchmarkService getBenchmarkService() {
        return transferService;
    }

    @ApiOperation("获取单次压测qps统计")
    @GetMapping("/result/qps")
    public ResponseDto<List<QpsDataRecord>> getQpsResult(@ModelAttribute @Valid IdReq req) {
        // Both QPS endpoints accept a validated id but always throw before using it.
        throw new HistoryNotSupportException();
    }

    @ApiOperation("获取实时qps信息")
    @GetMapping("/result/realtimeQps")
    public ResponseDto<List<QpsDataRecord>> getRealtimeQpsResult(@ModelAttribute @Valid IdReq req) {
        throw new HistoryNotSupportException();
    }

    @Override
    public ResponseDto compareResult(@ModelAttribute @Valid IdCompareReq req) {
        throw new HistoryNotSupportException();
    }

    /**
     * Declared with its own POST mapping here, yet it throws just like the two-id version.
     */
    @Override
    @ApiOperation("获取多次压测结果的对比表格")
    @PostMapping("/result/compareMulti")
    public ResponseDto compareResult(@NotNull @RequestBody @Valid MultiIdReq req) {
        throw new HistoryNotSupportException();
    }

    @Override
    public ResponseDto getLastRunArgs() {
        throw new HistoryNotSupportException();
    }

    @Override
    public ResponseDto<SingleDbInfoRsp> getDbInfo() {
        // Returns an empty body when nothing is configured; otherwise it returns the transfer
        // database name and the name of its creation mode.
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        if (benchmarkDbInfo == null) {
            return new ResponseDto<>(null);
        }

        SingleDbInfoRsp rsp = new SingleDbInfoRsp();
        rsp.setDbName(benchmarkDbInfo.getDbName(BenchmarkType.TRANSFER));
        rsp.setDbMode(benchmarkDbInfo.getTransferMode().name());

        return new ResponseDto<>(rsp);
    }

    @Override
    protected void beforeCheck() {
        // Checks only that db info exists and names a transfer database, under the read lock
        // released in finally. Unlike the TPC-H check, it rejects no creation mode.
        Lock readLock = BenchmarkContext.getInstance().readLock();
        try {
            readLock.lock();
            BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            if (benchmarkDbInfo == null || StringUtils.isBlank(benchmarkDbInfo.getTransferDbName())) {
                throw new RuntimeException("Transfer database is not configured");
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    protected TransferContext getContext() {
        // Narrows the base context to TransferContext; a context of another type throws
        // ClassCastException.
        return (TransferContext) super.getContext();
    }
}
