/*
 * Exposes the sysbench benchmark over HTTP under /sysbench, covering data loading, running,
 * stopping, rerunning, stored-result queries and comparisons. Each endpoint that starts a task
 * follows the same order. It checks that a sysbench database is configured, builds properties from
 * the request, saves a SysbenchRunInfo row, attaches that row to the shared SysbenchContext, and
 * then hands the properties and context to SysbenchService. Result endpoints read
 * SysbenchRunRepository directly for paged lists and last-run arguments, and delegate QPS series
 * and comparisons to the service. The configured database info lives in the BenchmarkContext
 * singleton, which beforeCheck reads under its read lock.
 */
package com.velnovel.benchmarkboot.controller;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.entity.SysbenchRunInfo;
import com.velnovel.benchmarkboot.exception.TaskNotFoundException;
import com.velnovel.benchmarkboot.model.BenchmarkStatus;
import com.velnovel.benchmarkboot.model.ServerConstants;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;
import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;
import com.velnovel.benchmarkboot.model.bo.SysbenchPrepareProperty;
import com.velnovel.benchmarkboot.model.bo.SysbenchProperty;
import com.velnovel.benchmarkboot.model.dto.req.IdCompareReq;
import com.velnovel.benchmarkboot.model.dto.req.IdReq;
import com.velnovel.benchmarkboot.model.dto.req.MultiIdReq;
import com.velnovel.benchmarkboot.model.dto.req.SysbenchPagerReq;
import com.velnovel.benchmarkboot.model.dto.rsp.PagerResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.SingleDbInfoRsp;
import com.velnovel.benchmarkboot.repo.SysbenchRunRepository;
import com.velnovel.benchmarkboot.service.impl.BaseBenchmarkService;
import com.velnovel.benchmarkboot.service.impl.SysbenchService;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Sysbench压测")
@RestController
@RequestMapping("/sysbench")
public class SysbenchController extends BaseBenchmarkController {

    private static final Logger log = LoggerFactory.getLogger(SysbenchController.class);

    @Resource
    private SysbenchService sysbenchService;

    @Resource
    private SysbenchRunRepository sysbenchRunRepository;

    @Override
    public ResponseDto prepare(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        // The configuration check runs before any request field is parsed, so an unconfigured
        // database is reported first, whatever the body holds.
        SysbenchPrepareProperty property = SysbenchPrepareProperty.from(req);
        // 保存到表中
        SysbenchRunInfo runInfo = SysbenchRunInfo.from(property);
        // The row is saved before it is attached to the context and before the service call, so
        // the task is recorded even if starting it fails afterwards.
        sysbenchRunRepository.save(runInfo);
        // 设置任务信息
        SysbenchContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        sysbenchService.prepare(property, context);
        log.info("Sysbench starts to load data");
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto run(@NotNull @RequestBody JSONObject req) {
        beforeCheck();
        // Besides the database check, run also calls the base controller's beforeRunCheck; prepare
        // does not.
        beforeRunCheck();
        SysbenchProperty property = SysbenchProperty.from(req);
        // 保存到表中
        SysbenchRunInfo runInfo = SysbenchRunInfo.from(property, req);
        sysbenchRunRepository.save(runInfo);
        // 设置任务信息
        SysbenchContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        sysbenchService.runBenchmark(property, context);
        log.info("Sysbench task-ID: {} is running", runInfo.getId());
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto stop() {
        beforeCheck();
        // Stopping only requires a configured database and delegates the rest to the service.
        sysbenchService.stop();
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto rerun() {
        beforeCheck();
        // A rerun is refused while the service reports any status other than IDLE, so it cannot
        // start alongside an active task.
        if (sysbenchService.getStatus() != BenchmarkStatus.IDLE) {
            throw new IllegalStateException("Sysbench is still running");
        }
        // The task to repeat is the row with the highest id; an empty table gives null and the
        // TaskNotFoundException below.
        SysbenchRunInfo lastRunInfo = sysbenchRunRepository.findTopByOrderByIdDesc();
        if (lastRunInfo == null) {
            throw new TaskNotFoundException("Last Sysbench task does not exist");
        } else if (StringUtils.isBlank(lastRunInfo.getCommand())) {
            throw new TaskNotFoundException("Last Sysbench task is a loading task");
        }
        // 保存到表中
        SysbenchRunInfo runInfo = SysbenchRunInfo.from(lastRunInfo);
        sysbenchRunRepository.save(runInfo);
        // 设置任务信息
        SysbenchContext context = getContext();
        context.setRunInfo(runInfo);
        // 开始执行
        SysbenchProperty property = SysbenchProperty.from(runInfo);
        sysbenchService.runBenchmark(property, context);
        log.info("Sysbench task-ID: {} is running", runInfo.getId());
        return new ResponseDto<>();
    }

    @ApiOperation("获取分页压测结果")
    @GetMapping(value = "/result")
    public PagerResponseDto<SysbenchRunInfo> getResult(@ModelAttribute @Valid SysbenchPagerReq req) {
        // Every filter is optional, and a null or blank field adds no predicate. With no filters
        // set, criteriaBuilder.and over an empty array is an always-true conjunction, so all rows
        // match.
        Specification spec = new Specification<SysbenchRunInfo>() {
            @Override
            public Predicate toPredicate(
                    Root<SysbenchRunInfo> root,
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
                if (StringUtils.isNotBlank(req.getWorkload())) {
                    predicateList.add(criteriaBuilder.equal(root.get("workload"), req.getWorkload()));
                }
                if (StringUtils.isNotBlank(req.getDesc())) {
                    // desc is a substring match: a desc of abc becomes the pattern %abc%.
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
        // The page request above turns the 1-based current into Spring's 0-based page index,
        // ordered by creation time with the newest first. For example, current=2 with pageSize=10
        // returns matching rows 10 to 19.
        final List<SysbenchRunInfo> runInfoList = sysbenchRunRepository.findAll(spec, pageReq).getContent();
        // 返回结果
        PagerResponseDto<SysbenchRunInfo> result = new PagerResponseDto<>(runInfoList);
        result.setCurrent(req.getCurrent());
        result.setPageSize(req.getPageSize());
        // The total comes from a separate count with the same spec, so it covers all matching rows
        // and not just this page.
        result.setTotal(sysbenchRunRepository.count(spec));
        return result;
    }

    @Override
    protected ILoggedBenchmarkRunInfo getRunInfoById(Integer id) {
        // Gives the base controller's id-based lookups this benchmark's repository.
        return sysbenchRunRepository.findById(id);
    }

    @Override
    protected BaseBenchmarkService getBenchmarkService() {
        // Lets the base controller reach the sysbench service without knowing its concrete type.
        return sysbenchService;
    }

    @ApiOperation("获取单次压测qps统计")
    @GetMapping("/result/qps")
    public ResponseDto<List<QpsDataRecord>> getQpsResult(@ModelAttribute @Valid IdReq req) {
        // The QPS series for a stored run is produced by the service from the run id; the
        // controller adds no processing.
        List<QpsDataRecord> qpsDataRecordList = sysbenchService.getQpsResultList(req.getId());
        return new ResponseDto<>(qpsDataRecordList);
    }

    @ApiOperation("获取实时qps信息")
    @GetMapping("/result/realtimeQps")
    public ResponseDto<List<QpsDataRecord>> getRealtimeQpsResult(@ModelAttribute @Valid IdReq req) {
        // Live QPS records for the given run id come straight from the service.
        List<QpsDataRecord> qpsDataRecordList = sysbenchService.getRealtimeQpsResultList(req.getId());
        return new ResponseDto<>(qpsDataRecordList);
    }

    @Override
    public ResponseDto<QpsCompareResult<SysbenchRunInfo>> compareResult(
            @ModelAttribute @Valid IdCompareReq req
    ) {
        // Compares exactly two runs by their ids.
        QpsCompareResult<SysbenchRunInfo> result = sysbenchService.compareResult(req.getId1(), req.getId2());
        return new ResponseDto<>(result);
    }

    @Override
    @ApiOperation("获取多次压测结果的对比表格")
    @PostMapping("/result/compareMulti")
    public ResponseDto<CompareResult<SysbenchRunInfo>> compareResult(
            @NotNull @RequestBody @Valid MultiIdReq req
    ) {
        // Compares any number of runs given as an id list in the POST body.
        CompareResult result = sysbenchService.compareResult(req.getIdList());
        return new ResponseDto<>(result);
    }

    @Override
    public ResponseDto<SysbenchRunInfo> getLastRunArgs() {
        // The latest row by id is returned as stored, and it is null when no task exists yet.
        SysbenchRunInfo runInfo = sysbenchRunRepository.findTopByOrderByIdDesc();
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
        // The name is fetched through the generic getDbName with the SYSBENCH type, and the mode
        // is sent as its enum constant name.
        rsp.setDbName(benchmarkDbInfo.getDbName(BenchmarkType.SYSBENCH));
        rsp.setDbMode(benchmarkDbInfo.getSysbenchMode().name());
        return new ResponseDto<>(rsp);
    }

    @Override
    protected void beforeCheck() {
        Lock readLock = BenchmarkContext.getInstance().readLock();
        try {
            // The shared read lock is held only while the database info is read. The
            // RuntimeException stops prepare, run, stop and rerun before any row is saved, and the
            // finally block releases the lock on that path too.
            readLock.lock();
            BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            if (benchmarkDbInfo == null || StringUtils.isBlank(benchmarkDbInfo.getSysbenchDbName())) {
                throw new RuntimeException("Sysbench database is not configured");
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    protected SysbenchContext getContext() {
        // The base controller's context is cast to SysbenchContext so callers can use setRunInfo
        // and pass it to SysbenchService; another context type would fail here with
        // ClassCastException.
        return (SysbenchContext) super.getContext();
    }
}
