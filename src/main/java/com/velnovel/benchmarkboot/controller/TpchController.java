/*
 * REST endpoints under /tpch that drive a TPC-H benchmark through TpchService. Prepare and run
 * each save a TpchRunInfo row with TpchRunRepository, attach it to the shared TpchContext and hand
 * the parsed settings to the service. The result, compare and last-run endpoints read those rows
 * back. Prepare, run, stop and the plan and index endpoints first call beforeCheck, which holds
 * the BenchmarkContext read lock and rejects a missing TPC-H database or the CreateDbMode.MYSQL
 * mode; run also calls the inherited beforeRunCheck.
 */
package com.velnovel.benchmarkboot.controller;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.TpchRunInfo;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;
import com.velnovel.benchmarkboot.model.benchmark.TpchContext;
import com.velnovel.benchmarkboot.model.bo.ComparePlanResult;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.VelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.TpchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.TpchProperty;
import com.velnovel.benchmarkboot.model.dto.req.ComparePlanReq;
import com.velnovel.benchmarkboot.model.dto.req.ExplainQueryReq;
import com.velnovel.benchmarkboot.model.dto.req.IdCompareReq;
import com.velnovel.benchmarkboot.model.dto.req.MultiIdReq;
import com.velnovel.benchmarkboot.model.dto.req.TpchPagerReq;
import com.velnovel.benchmarkboot.model.dto.rsp.ComparePlanRsp;
import com.velnovel.benchmarkboot.model.dto.rsp.PagerResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.SingleDbInfoRsp;
import com.velnovel.benchmarkboot.model.dto.rsp.TpchRunInfoRsp;
import com.velnovel.benchmarkboot.repo.TpchRunRepository;
import com.velnovel.benchmarkboot.service.impl.BaseBenchmarkService;
import com.velnovel.benchmarkboot.service.impl.TpchService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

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

/**
 * TPC-H压测
 *
 */
@Api(tags = "TPC-H压测")
@RestController
@RequestMapping("/tpch")
public class TpchController extends BaseBenchmarkController {

    private static final Logger log = LoggerFactory.getLogger(TpchController.class);

    @Resource
    private TpchService tpchService;

    @Resource
    private TpchRunRepository tpchRunRepository;

    /**
     * Saves the run record before loading starts, so the context holds a persisted TpchRunInfo
     * while the service imports data. The database name comes from the TPC-H entry of the shared
     * db info.
     */
    @Override
    public ResponseDto prepare(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        TpchPrepareProperty property = TpchPrepareProperty.from(req);
        // 将运行信息保存到DB
        TpchRunInfo runInfo = TpchRunInfo.from(BenchmarkContext.getInstance().getBenchmarkDbInfo().getDbName(BenchmarkType.TPCH), property);
        tpchRunRepository.save(runInfo);

        // 开始导入数据
        TpchContext context = getContext();
        context.setRunInfo(runInfo);
        tpchService.prepare(property, getContext());
        log.info("TPC-H starts to load data");

        return new ResponseDto<>();
    }

    /**
     * The database check runs before beforeRunCheck, so an unconfigured database is reported
     * first. The run record is built from both the parsed property and the raw request, then saved
     * and set on the context before runBenchmark is called.
     */
    @Override
    public ResponseDto run(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        beforeRunCheck();
        TpchProperty property = TpchProperty.from(req);
        // 将运行信息保存到DB
        TpchRunInfo runInfo = TpchRunInfo.from(property, req);
        runInfo.setDbName(BenchmarkContext.getInstance().getBenchmarkDbInfo().getTpchDbName());
        tpchRunRepository.save(runInfo);

        // 开始压测
        TpchContext context = getContext();
        context.setRunInfo(runInfo);
        tpchService.runBenchmark(property, context);
        log.info("TPC-H task-ID: {} is running", runInfo.getId());

        return new ResponseDto<>();
    }

    /**
     * Only the database check guards stop; whether anything is actually running is left to
     * TpchService.stop.
     */
    @Override
    public ResponseDto stop() {
        beforeCheck();
        tpchService.stop();

        return new ResponseDto<>();
    }

    /**
     * Always fails with UnsupportedOperationException, so TPC-H runs cannot be replayed through
     * this endpoint.
     */
    @Override
    public ResponseDto rerun() {
        throw new UnsupportedOperationException("Rerun TPC-H is not supported yet");
    }

    @ApiOperation("获取分页压测结果")
    @GetMapping("/result")
    public PagerResponseDto<TpchRunInfoRsp> getResult(@ModelAttribute @Valid TpchPagerReq req) {

        // Joins with AND only the filters present in the request; id and status must be non-null,
        // and dbName and desc non-blank. With no filters, criteriaBuilder.and gets an empty array
        // and yields a conjunction that matches every row. desc is matched as a substring, so a
        // '%' or '_' in the input acts as a LIKE wildcard.
        Specification<TpchRunInfo> spec = new Specification<TpchRunInfo>() {
            @Override
            public Predicate toPredicate(Root<TpchRunInfo> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
                List<Predicate> predicateList = new ArrayList<>();

                // 构造查询条件
                if (req.getId() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("id"), req.getId()));
                }
                if (req.getStatus() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("status"), req.getStatus()));
                }
                if (StringUtils.isNotBlank(req.getDbName())) {
                    predicateList.add(criteriaBuilder.equal(root.get("dbName"), req.getDbName()));
                }
                if (StringUtils.isNotBlank(req.getDesc())) {
                    predicateList.add(criteriaBuilder.like(root.get("desc"), "%" + req.getDesc() + "%"));
                }

                return criteriaBuilder.and(predicateList.toArray(new Predicate[0]));
            }
        };
        // The request page number is 1-based while PageRequest is 0-based. For example, current=3
        // with pageSize=10 gives index 2, which is rows 21 to 30, newest first by the created-at
        // column. PageRequest.of rejects a negative index, so current=0 fails here.
        PageRequest pageReq = PageRequest.of(req.getCurrent().intValue() - 1, req.getPageSize(),
                Sort.by(Sort.Direction.DESC, ServerConstants.CREATED_AT_COLUMN_NAME));

        List<TpchRunInfoRsp> runInfoList = tpchRunRepository.findAll(spec, pageReq)
                .getContent()
                .stream()
                .map(TpchRunInfoRsp::from)
                .collect(Collectors.toList());

        PagerResponseDto<TpchRunInfoRsp> result = new PagerResponseDto<>(runInfoList);
        result.setCurrent(req.getCurrent());
        result.setPageSize(req.getPageSize());
        // The total comes from a separate count with the same filters, so it covers every matching
        // row, not just this page.
        result.setTotal(tpchRunRepository.count(spec));

        return result;
    }

    @Override
    public ResponseDto<TpchRunInfo> getLastRunArgs() {
        // Returns the row with the highest id, and the body is null when the table is empty.
        TpchRunInfo runInfo = tpchRunRepository.findTopByOrderByIdDesc();
        return new ResponseDto<>(runInfo);
    }

    @Override
    public ResponseDto<SingleDbInfoRsp> getDbInfo() {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        // Missing db info is answered with an empty body rather than the exception beforeCheck
        // would throw.
        if (benchmarkDbInfo == null) {
            return new ResponseDto<>(null);
        }

        SingleDbInfoRsp rsp = new SingleDbInfoRsp();
        rsp.setDbName(benchmarkDbInfo.getDbName(BenchmarkType.TPCH));
        rsp.setDbMode(benchmarkDbInfo.getTpchMode().name());

        return new ResponseDto<>(rsp);
    }

    @Override
    public ResponseDto<CompareResult<TpchRunInfoRsp>> compareResult(@ModelAttribute @Valid IdCompareReq req) {
        // Wraps the two ids into a MultiIdReq so both compare endpoints share one path; List.of
        // throws NullPointerException if either id is null.
        return compareResult(new MultiIdReq(List.of(req.getId1(), req.getId2())));
    }

    @Override
    public ResponseDto<CompareResult<TpchRunInfoRsp>> compareResult(@NotNull @RequestBody @Valid MultiIdReq req) {
        // The service returns entities, which are mapped to response objects in a new
        // CompareResult. Only the task result list reaches the client.
        CompareResult<TpchRunInfo> result = tpchService.compareResult(req.getIdList());
        List<TpchRunInfoRsp> rspList = result.getTaskResultList()
                .stream().map(TpchRunInfoRsp::from)
                .collect(Collectors.toList());

        return new ResponseDto<>(new CompareResult<>(rspList));
    }

    @ApiOperation("获取执行计划")
    @GetMapping("/queryPlan")
    public ResponseDto<List<VelnovelPlanNode>> explainQuery(@NotNull @Valid @ModelAttribute ExplainQueryReq req) {
        beforeCheck();
        List<VelnovelPlanNode> plan = tpchService.getQueryPlan(req.getQueryId(), req.getHint());

        return new ResponseDto<>(plan);
    }

    @ApiOperation("对比执行计划")
    @GetMapping("/comparePlan")
    public ResponseDto<ComparePlanRsp> comparePlan(@NotNull @Valid @ModelAttribute ComparePlanReq req) {
        beforeCheck();
        ComparePlanResult compareResult = tpchService.compareQueryPlan(req.getQueryId(), req.getHint1(), req.getHint2());
        ComparePlanRsp rsp = ComparePlanRsp.from(compareResult);
        // The request hints are set onto the response after from() builds it, so the reply carries
        // its inputs alongside the comparison.
        rsp.setHint1(req.getHint1());
        rsp.setHint2(req.getHint2());

        return new ResponseDto<>(rsp);
    }

    @ApiOperation("获取已创建索引")
    @GetMapping("/createIndex")
    public ResponseDto<String> getCreateIndex() {
        beforeCheck();
        return new ResponseDto<>(tpchService.getCreatedIndexes());
    }

    @Override
    protected ILoggedBenchmarkRunInfo getRunInfoById(Integer id) {
        // Looks a run up by primary key through TpchRunRepository and returns it as the
        // ILoggedBenchmarkRunInfo the base type declares.
        return tpchRunRepository.findById(id);
    }

    @Override
    protected BaseBenchmarkService getBenchmarkService() {
        return tpchService;
    }

    @Override
    protected void beforeCheck() {
        // Reads the shared db info under BenchmarkContext's read lock and unlocks in finally, so a
        // failing check still releases it. It rejects two cases: no db info or a blank TPC-H
        // database name, and the CreateDbMode.MYSQL mode.
        Lock readLock = BenchmarkContext.getInstance().readLock();
        try {
            readLock.lock();
            BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            if (benchmarkDbInfo == null || StringUtils.isBlank(benchmarkDbInfo.getTpchDbName())) {
                throw new RuntimeException("TPC-H database is not configured");
            }

            if (benchmarkDbInfo.getTpchMode() == CreateDbMode.MYSQL) {
                throw new RuntimeException("TPC-H does not support normal MySQL. Please try PolarDB-X instead.");
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    protected TpchContext getContext() {
        // Narrows the base context to TpchContext; a context of another type throws
        // ClassCastException.
        return (TpchContext) super.getContext();
    }
}
