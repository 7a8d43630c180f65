/*
 * Exposes the TPC-C benchmark over HTTP under /tpcc, covering data loading, running, stopping,
 * rerunning, stored-result queries and comparisons. Each endpoint that starts a task checks that a
 * TPC-C database is configured, builds properties from the request, saves a TpccRunInfo row,
 * attaches it to the shared TpccContext and hands off to TpccService. Result endpoints page
 * through TpccRunRepository directly, and the service supplies tpmC series, comparisons and
 * transaction response-time text. The last-run arguments are converted with convertToMinutes
 * before they are returned.
 */
package com.velnovel.benchmarkboot.controller;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.TpccRunInfo;
import com.velnovel.benchmarkboot.exception.TaskNotFoundException;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;
import com.velnovel.benchmarkboot.model.benchmark.TpccContext;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.TpccPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpccProperty;
import com.velnovel.benchmarkboot.model.dto.req.IdCompareReq;
import com.velnovel.benchmarkboot.model.dto.req.IdReq;
import com.velnovel.benchmarkboot.model.dto.req.MultiIdReq;
import com.velnovel.benchmarkboot.model.dto.req.TpccPagerReq;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageRsp;
import com.velnovel.benchmarkboot.model.dto.rsp.PagerResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.SingleDbInfoRsp;
import com.velnovel.benchmarkboot.repo.TpccRunRepository;
import com.velnovel.benchmarkboot.service.impl.BaseBenchmarkService;
import com.velnovel.benchmarkboot.service.impl.TpccService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "TPC-C压测")
@RestController
@RequestMapping("/tpcc")
public class TpccController extends BaseBenchmarkController {

    private static final Logger log = LoggerFactory.getLogger(TpccController.class);

    @Resource
    private TpccService tpccService;

    @Resource
    private TpccRunRepository tpccRunRepository;

    @Override
    public ResponseDto prepare(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        // Parsing happens only after the configuration check passes, so an unconfigured database
        // is reported first.
        TpccPrepareProperty property = TpccPrepareProperty.from(req);
        // 保存到表中
        TpccRunInfo runInfo = TpccRunInfo.from(property);
        // The row is stored before it is attached to the context and before the service call, so
        // the load task is recorded even if starting it fails.
        tpccRunRepository.save(runInfo);
        // 设置任务信息
        TpccContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        tpccService.prepare(property, getContext());
        log.info("TPC-C starts to load data");
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto run(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        // Running additionally calls the base controller's beforeRunCheck, which prepare does not.
        beforeRunCheck();
        TpccProperty property = TpccProperty.from(req);
        // 保存到表中
        TpccRunInfo runInfo = TpccRunInfo.from(property, req);
        tpccRunRepository.save(runInfo);
        // 设置任务信息
        TpccContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        tpccService.runBenchmark(property, context);
        log.info("TPC-C task-ID: {} is running", runInfo.getId());
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto stop() {
        beforeCheck();
        // Stopping only requires a configured database and delegates everything else to the
        // service.
        tpccService.stop();
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto rerun() {
        beforeCheck();
        // A rerun is refused while the service reports any status other than IDLE.
        if (tpccService.getStatus() != BenchmarkStatus.IDLE) {
            throw new IllegalStateException("TPC-C is still running");
        }
        // The latest row by id is the task to repeat; an empty table gives null and a
        // TaskNotFoundException. Any existing latest row is copied and rerun.
        TpccRunInfo lastRunInfo = tpccRunRepository.findTopByOrderByIdDesc();
        if (lastRunInfo == null) {
            throw new TaskNotFoundException("Last TPC-C task does not exist");
        }
        // 保存到表中
        TpccRunInfo runInfo = TpccRunInfo.from(lastRunInfo);
        tpccRunRepository.save(runInfo);
        // 设置任务信息
        TpccContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        TpccProperty property = TpccProperty.from(runInfo);
        tpccService.runBenchmark(property, context);
        log.info("TPC-C task-ID: {} is running", runInfo.getId());
        return new ResponseDto<>();
    }

    @ApiOperation("获取分页压测结果")
    @GetMapping(value = "/result")
    public PagerResponseDto<TpccRunInfo> getResult(@ModelAttribute @Valid TpccPagerReq req) {
        // Every filter is optional, and a null or blank field adds no predicate. With none set,
        // and over an empty array is always true, so all rows match; desc matches as a substring,
        // so abc becomes %abc%.
        Specification spec = new Specification<TpccRunInfo>() {
            @Override
            public Predicate toPredicate(
                    Root<TpccRunInfo> root,
                    CriteriaQuery<?> query,
                    CriteriaBuilder criteriaBuilder
            ) {
                List<Predicate> predicateList = new ArrayList<>();
                if (req.getThreads() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("threads"), req.getThreads()));
                }
                if (req.getId() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("id"), req.getId()));
                }
                if (req.getStatus() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("status"), req.getStatus()));
                }
                if (StringUtils.isNotBlank(req.getDesc())) {
                    predicateList.add(criteriaBuilder.like(root.get("desc"), "%" + req.getDesc() + "%"));
                }
                return criteriaBuilder.and(predicateList.toArray(new Predicate[0]));
            }
        };
        // 分页
        PageRequest pageReq = PageRequest.of(
                req.getCurrent().intValue() - 1,
                req.getPageSize(),
                Sort.by(Sort.Direction.DESC, ServerConstants.CREATED_AT_COLUMN_NAME)
        );
        // The 1-based current becomes Spring's 0-based page index, newest rows first: current=1
        // with pageSize=20 returns matching rows 0 to 19.
        final List<TpccRunInfo> runInfoList = tpccRunRepository.findAll(spec, pageReq).getContent();
        // 返回结果
        PagerResponseDto<TpccRunInfo> result = new PagerResponseDto<>(runInfoList);
        result.setCurrent(req.getCurrent());
        result.setPageSize(req.getPageSize());
        // The total is a separate count with the same spec, covering all matching rows rather than
        // this page.
        result.setTotal(tpccRunRepository.count(spec));
        return result;
    }

    @Override
    protected ILoggedBenchmarkRunInfo getRunInfoById(Integer id) {
        // Gives the base controller's id-based lookups this benchmark's repository.
        return tpccRunRepository.findById(id);
    }

    @Override
    protected BaseBenchmarkService getBenchmarkService() {
        // Lets the base controller reach the TPC-C service through the common service type.
        return tpccService;
    }

    @ApiOperation("获取单次压测tpmc统计")
    @GetMapping("/result/tpmc")
    public ResponseDto<List<QpsDataRecord>> getQpsResult(@ModelAttribute IdReq req) {
        // The tpmC series for a stored run is returned in the same QpsDataRecord shape used for
        // QPS.
        List<QpsDataRecord> qpsDataRecordList = tpccService.getTpmcResultList(req.getId());
        return new ResponseDto<>(qpsDataRecordList);
    }

    @ApiOperation("获取实时tpmC信息")
    @GetMapping("/result/realtimeTpmc")
    public ResponseDto<List<QpsDataRecord>> getRealtimeQpsResult(@ModelAttribute @Valid IdReq req) {
        // Live tpmC records for the run id come from the service's realtime list method.
        List<QpsDataRecord> qpsDataRecordList = tpccService.getRealtimeQpsResultList(req.getId());
        return new ResponseDto<>(qpsDataRecordList);
    }

    @Override
    public ResponseDto<TpccRunInfo> getLastRunArgs() {
        TpccRunInfo runInfo = tpccRunRepository.findTopByOrderByIdDesc();
        // 尚无任务时直接返回空结果
        if (runInfo != null) {
            // The entity is converted in place, so the response carries the values as
            // convertToMinutes leaves them rather than as loaded.
            runInfo.convertToMinutes();
        }
        return new ResponseDto<>(runInfo);
    }

    @Override
    public ResponseDto<SingleDbInfoRsp> getDbInfo() {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        // With no database info set, the response carries null instead of raising an error.
        if (benchmarkDbInfo == null) {
            return new ResponseDto<>(null);
        }
        SingleDbInfoRsp rsp = new SingleDbInfoRsp();
        // The name comes from getDbName with the TPCC type, and the mode is sent as its enum
        // constant name.
        rsp.setDbName(benchmarkDbInfo.getDbName(BenchmarkType.TPCC));
        rsp.setDbMode(benchmarkDbInfo.getTpccMode().name());
        return new ResponseDto<>(rsp);
    }

    @Override
    public ResponseDto<QpsCompareResult<TpccRunInfo>> compareResult(
            @ModelAttribute @Valid IdCompareReq req
    ) {
        // Compares exactly two runs by their ids.
        QpsCompareResult<TpccRunInfo> result = tpccService.compareResult(req.getId1(), req.getId2());
        return new ResponseDto<>(result);
    }

    @Override
    public ResponseDto<CompareResult<TpccRunInfo>> compareResult(
            @NotNull @RequestBody @Valid MultiIdReq req
    ) {
        // Compares any number of runs given as an id list in the request body.
        CompareResult result = tpccService.compareResult(req.getIdList());
        return new ResponseDto<>(result);
    }

    @ApiOperation("获取单次压测的事务响应时间")
    @GetMapping("/result/trxRt")
    public ResponseDto<MultiLineMessageRsp> getTrxRt(@ModelAttribute IdReq req) {
        // The service returns the response times as one string, which is wrapped as a multi-line
        // message.
        String result = tpccService.getTrxResponseTime(req.getId());
        MultiLineMessageRsp rsp = new MultiLineMessageRsp(result);
        return new ResponseDto<>(rsp);
    }

    @Override
    protected void beforeCheck() {
        Lock readLock = BenchmarkContext.getInstance().readLock();
        try {
            // The read lock is held only while the database info is read. A missing info object or
            // a blank TPC-C database name stops the task endpoints before any row is saved, and
            // the finally block releases the lock either way.
            readLock.lock();
            BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            if (benchmarkDbInfo == null || StringUtils.isBlank(benchmarkDbInfo.getTpccDbName())) {
                throw new RuntimeException("TPC-C database is not configured");
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    protected TpccContext getContext() {
        // The base controller's context is cast to TpccContext; a different context type would
        // fail here with ClassCastException.
        return (TpccContext) super.getContext();
    }
}
