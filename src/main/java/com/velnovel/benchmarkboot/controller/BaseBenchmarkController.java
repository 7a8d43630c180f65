/*
 * Defines the REST endpoints that every benchmark type shares. Subclasses supply the benchmark
 * service, the run-log lookup and a pre-check hook. On top of these, this class builds status
 * reporting, log download, target database switching, dataset validation, idle reset and result
 * deletion. Most handlers forward to getBenchmarkService(), so the subclass's service holds the
 * benchmark state. switchDb holds the shared BenchmarkContext write lock while it reads the
 * current connection, prepares the logical database and saves the record, so other users of that
 * lock never see a half-made switch.
 */
package com.velnovel.benchmarkboot.controller;

import com.alibaba.fastjson.JSONObject;
import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.ILoggedBenchmarkRunInfo;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.dto.req.IdCompareReq;
import com.velnovel.benchmarkboot.model.dto.req.IdReq;
import com.velnovel.benchmarkboot.model.dto.req.MultiIdReq;
import com.velnovel.benchmarkboot.model.dto.req.SwitchDbReq;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.SingleDbInfoRsp;
import com.velnovel.benchmarkboot.model.dto.rsp.ValidateDatasetRsp;
import com.velnovel.benchmarkboot.repo.DbInfoRepository;
import com.velnovel.benchmarkboot.service.impl.BaseBenchmarkService;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public abstract class BaseBenchmarkController {

    private static final Logger log = LoggerFactory.getLogger(BaseBenchmarkController.class);

    /**
     * Used only by switchDb, to save the connection record after its logical database has changed.
     */
    @Resource
    private DbInfoRepository dbInfoRepository;

    /**
     * 初始化钩子，默认不做任何事，子类可重写
     */
    protected void init() {}

    @ApiOperation("导入压测数据")
    @PostMapping("/prepare")
    public abstract ResponseDto prepare(@NotNull @RequestBody JSONObject args);

    @ApiOperation("运行压测")
    @PostMapping("/run")
    public abstract ResponseDto run(@NotNull @RequestBody JSONObject args);

    @ApiOperation("停止压测")
    @PostMapping("/stop")
    public abstract ResponseDto stop();

    @ApiOperation("重新运行上一次")
    @PostMapping("/rerun")
    public abstract ResponseDto rerun();

    @ApiOperation("获取上次运行参数")
    @GetMapping("/lastRunArgs")
    public abstract ResponseDto getLastRunArgs();

    @ApiOperation("获取当前状态")
    @GetMapping("/status")
    public ResponseDto<String> getBenchmarkStatus() {
        // Sends the status enum by its constant name, so clients get a plain string rather than an
        // object.
        return new ResponseDto<>(getBenchmarkService().getStatus().name());
    }

    @ApiOperation("对应数据库信息")
    @GetMapping("/dbInfo")
    public abstract ResponseDto<SingleDbInfoRsp> getDbInfo();

    @ApiOperation("下载运行日志")
    @GetMapping("/result/download")
    public String fileDownLoad(HttpServletResponse response, @ModelAttribute @Valid IdReq req) {
        // A missing run, or a run with no recorded log path, is rejected with
        // IllegalArgumentException before the filesystem is touched.
        ILoggedBenchmarkRunInfo runInfo = getRunInfoById(req.getId());
        if (runInfo == null || runInfo.getLogFilePath() == null) {
            throw new IllegalArgumentException("Log file does not exist for Task-" + req.getId());
        }
        File file = new File(runInfo.getLogFilePath());

        // A path that is recorded but is gone or unreadable on disk raises IllegalStateException
        // instead of returning an error string.
        if (file.exists() && file.canRead()) {
            //重置响应
            response.reset();
            //设置文件格式
            response.setContentType("application/octet-stream");
            //设置字符集
            response.setCharacterEncoding("utf-8");
            // The cast to int keeps the declared length correct only for files up to
            // Integer.MAX_VALUE bytes.
            response.setContentLength((int) file.length());
            //设置返回文件名称
            response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
            try (BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(file))) {
                // Copies the file in 1024-byte chunks and flushes after each one; for example, a
                // 2500-byte log goes out as writes of 1024, 1024 and 452 bytes.
                byte[] buff = new byte[1024];
                //获取response输出流
                OutputStream outputStream = response.getOutputStream();
                int i = 0;
                while ((i = bis.read(buff)) != -1) {
                    outputStream.write(buff, 0, i);
                    outputStream.flush();
                }
                log.info("Downloaded log {} successfully", file.getName());
            } catch (IOException e) {
                log.error(e.getMessage());
                return "Download log failed";
            }
        } else {
            throw new IllegalStateException("Cannot access file: " + runInfo.getLogFilePath());
        }
        // An empty string marks success, because the file itself has already been written into the
        // response.
        return "";
    }

    @ApiOperation("获取两次压测对比")
    @GetMapping("/result/compare")
    public abstract ResponseDto compareResult(@ModelAttribute @Valid IdCompareReq req);

    @ApiOperation("强制清空任务状态")
    @PostMapping("/setIdle")
    public ResponseDto setIdle() {
        // This handler performs no state check of its own before delegating the reset to the
        // service.
        getBenchmarkService().setIdle();
        log.info("Set {} status to idle",  getBenchmarkName());
        return new ResponseDto<>();
    }

    @ApiOperation("切换目标数据库")
    @PostMapping("/switchDb")
    public ResponseDto switchDb(@NotNull @RequestBody @Valid SwitchDbReq req) {
        Lock writeLock = BenchmarkContext.getInstance().writeLock();
        try {
            writeLock.lock();
            BenchmarkDbInfo dbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            // A switch is possible only after a connection has been made active in
            // BenchmarkContext, for example through the /config endpoints.
            if (dbInfo == null) {
                throw new IllegalStateException("Database connection has not been set yet");
            }
            String dbName = req.getDbName();
            // When CreateDbMode.from returns null, nothing is created; instead, the existing
            // database's mode is read back from the server and used.
            CreateDbMode createDbMode = CreateDbMode.from(req.getMode());
            try (Connection conn = JdbcUtil.getDbConnection(dbInfo)) {
                if (createDbMode != null) {
                    JdbcUtil.createDb(conn, dbName, createDbMode);
                } else {
                    createDbMode = JdbcUtil.getDbMode(conn, dbName);
                }
            } catch (SQLException e) {
                // SQL failures are rethrown as unchecked exceptions that keep only the message.
                // The connection is closed by try-with-resources, and the write lock is still
                // released by the outer finally.
                throw new RuntimeException(e.getMessage());
            }
            // The service update and the save are reached only after the database step succeeded,
            // so a failed create or lookup leaves both untouched.
            getBenchmarkService().updateDbInfo(dbInfo, new LogicalDbInfo(dbName, createDbMode));
            dbInfoRepository.save(dbInfo);
            log.info("Switch {} to {}, mode={}", getBenchmarkName(), dbName, createDbMode);
        } finally {
            writeLock.unlock();
        }
        return new ResponseDto<>();
    }

    @ApiOperation("校验数据集完整性")
    @PostMapping("/validateDataset")
    public ResponseDto<ValidateDatasetRsp> validateDataset() {
        /* 执行前检查 */
        beforeCheck();
        return new ResponseDto<>(getBenchmarkService().validateDataset());
    }

    @ApiOperation("获取多次压测结果的对比表格")
    @PostMapping("/result/compareMulti")
    public abstract ResponseDto compareResult(@NotNull @RequestBody @Valid MultiIdReq req);

    @ApiOperation("删除结果记录")
    @DeleteMapping("/result")
    public ResponseDto deleteResult(@NotNull @RequestBody @Valid MultiIdReq req) {
        getBenchmarkService().delete(req.getIdList());
        // Ids are joined with commas for the log; for example, ids 3 and 7 appear as "3,7".
        log.info("Deleted {} task with id: [{}]", getBenchmarkName(), StringUtils.join(req.getIdList(), ","));
        return new ResponseDto<>();
    }

    /**
     * 抽象方法，用于根据 id 获取日志信息
     * 方法需要在 Controller 中实现
     * @param id 任务 ID
     * @return ILoggedBenchmarkRunInfo
     */
    protected abstract ILoggedBenchmarkRunInfo getRunInfoById(Integer id);

    /**
     * 获取对应的压测服务
     */
    protected abstract BaseBenchmarkService getBenchmarkService();

    /**
     * 执行压测请求之前，需要校验什么信息
     */
    protected abstract void beforeCheck();

    /**
     * 执行压测请求之前的检查
     */
    protected void beforeRunCheck() {
        // The default delegates to the service; a subclass can override it to add its own checks.
        getBenchmarkService().beforeRunCheck();
    }

    /**
     * Both accessors forward to the service that the subclass returns, so the name and the running
     * context always come from that service.
     */
    protected String getBenchmarkName() {
        return getBenchmarkService().getBenchmarkName();
    }

    protected RunningContext getContext() {
        return getBenchmarkService().getContext();
    }
}
