/*
 * Serves the /config endpoints that manage stored target-database connections and the single
 * active connection held in the shared BenchmarkContext. Saving a connection first opens it over
 * JDBC. It then prepares each named logical database, either by creating it in the requested mode
 * or by reading its existing mode, and passes the info to the matching benchmark service. Changes
 * to the context and the service notifications happen under the BenchmarkContext write lock.
 * Records are stored through DbInfoRepository, and setGlobal runs statements built from a request
 * on the active connection.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.SetGlobalHelper;
import com.velnovel.benchmarkboot.model.dto.req.DatabaseInfoReq;
import com.velnovel.benchmarkboot.model.dto.req.IdReq;
import com.velnovel.benchmarkboot.model.dto.req.SetGlobalReq;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.repo.DbInfoRepository;
import com.velnovel.benchmarkboot.service.IBenchmarkService;
import com.velnovel.benchmarkboot.util.JdbcUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "目标数据库配置")
@RestController
@RequestMapping("/config")
public class DbConfigController {

    private static final Logger log = LoggerFactory.getLogger(DbConfigController.class);

    @Resource
    private IBenchmarkService sysbenchService;
    @Resource
    private IBenchmarkService tpccService;
    @Resource
    private IBenchmarkService tpchService;
    @Resource
    private IBenchmarkService transferService;
    @Resource
    private DbInfoRepository dbInfoRepository;

    /**
     * Holds every stored connection record; it is loaded at startup and reloaded on each list
     * request.
     */
    private List<BenchmarkDbInfo> benchmarkDbInfoList;
    /**
     * The services that switchDatabaseInfo notifies when the active connection changes; filled
     * once in init.
     */
    private final List<IBenchmarkService> benchmarkServiceList = new ArrayList<>();

    @PostConstruct
    public void init() {
        benchmarkDbInfoList = dbInfoRepository.findAll();
        benchmarkServiceList.add(sysbenchService);
        benchmarkServiceList.add(tpccService);
        benchmarkServiceList.add(tpchService);
    }

    @ApiOperation("设置数据库连接信息")
    @PostMapping("/database")
    public synchronized ResponseDto updateDatabaseInfo(
            @RequestBody @Valid DatabaseInfoReq dbInfoReq
    ) {
        // Two locks guard this method. synchronized queues concurrent callers of this endpoint,
        // while the shared write lock keeps out other users of BenchmarkContext during the update.
        Lock writeLock = BenchmarkContext.getInstance().writeLock();
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkDbInfo.from(dbInfoReq);
        try {
            writeLock.lock();
            // Connectivity checks and database preparation come first; if they throw, nothing is
            // saved to the repository and the active connection stays as it was.
            checkDbAndUpdateInfo(dbInfoReq, benchmarkDbInfo);
            // Host and port identify a record. Resubmitting the same host and port updates that
            // stored row rather than adding a second one.
            BenchmarkDbInfo existedInfo = dbInfoRepository.findByHostAndPort(
                    benchmarkDbInfo.getHost(), benchmarkDbInfo.getPort());
            if (existedInfo == null) {
                existedInfo = benchmarkDbInfo;
            } else {
                existedInfo.updateFrom(benchmarkDbInfo);
            }
            dbInfoRepository.save(existedInfo);
            // The stored record, which may be the older entity updated in place, becomes the
            // active connection.
            BenchmarkContext.getInstance().setBenchmarkDbInfo(existedInfo);
        } finally {
            writeLock.unlock();
        }
        return new ResponseDto<>();
    }

    @ApiOperation("删除数据库连接信息")
    @DeleteMapping("/database")
    @Transactional
    public ResponseDto deleteDatabaseInfo(
            @RequestBody @Valid IdReq req
    ) {
        // The row is deleted first, and the active connection is cleared only when its id matches.
        // For example, deleting id 5 while id 5 is active leaves BenchmarkContext with no
        // connection, so switchDb and setGlobal then fail until another connection is chosen.
        dbInfoRepository.deleteById(req.getId());
        Lock writeLock = BenchmarkContext.getInstance().writeLock();
        try {
            writeLock.lock();
            BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
            if (benchmarkDbInfo != null && benchmarkDbInfo.getId().equals(req.getId())) {
                BenchmarkContext.getInstance().setBenchmarkDbInfo(null);
            }
        } finally {
            writeLock.unlock();
        }
        return new ResponseDto<>();
    }

    @ApiOperation("切换数据库连接")
    @PostMapping("/database/switch")
    public ResponseDto switchDatabaseInfo(
            @RequestBody @Valid IdReq req
    ) {
        // An unknown id is rejected before the context is touched.
        BenchmarkDbInfo benchmarkDbInfo = dbInfoRepository.findById(req.getId());
        if (benchmarkDbInfo == null) {
            throw new RuntimeException("Database info does not exist");
        }
        try {
            // Opens and at once closes a connection purely to prove the database can be reached.
            // This runs before the write lock is taken, so a slow connect does not hold the lock.
            Connection conn = JdbcUtil.getDbConnection(benchmarkDbInfo);
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        Lock writeLock = BenchmarkContext.getInstance().writeLock();
        try {
            writeLock.lock();
            BenchmarkContext.getInstance().setBenchmarkDbInfo(benchmarkDbInfo);
            // Each service is updated on its own; a failure in one is only logged, so the
            // remaining services are still updated.
            for (IBenchmarkService benchmarkService : benchmarkServiceList) {
                try {
                    benchmarkService.updateDbInfo(benchmarkDbInfo);
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            }
        } finally {
            writeLock.unlock();
        }
        return new ResponseDto<>();
    }

    @ApiOperation("global变量自动配置")
    @PostMapping("/setGlobal")
    public ResponseDto setGlobal(
            @RequestBody @Valid SetGlobalReq req
    ) {
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        if (benchmarkDbInfo == null) {
            throw new RuntimeException("Database info does not exist");
        }
        // SetGlobalHelper turns the request into statements; null entries in the list are skipped.
        List<String> setSqls = SetGlobalHelper.buildStmt(req);
        if (!setSqls.isEmpty()) {
            // sql is declared outside the try so the catch can log the statement that failed.
            // Statements that ran before it are not undone here.
            String sql = null;
            try (Connection conn = JdbcUtil.getDbConnection(benchmarkDbInfo);
                 Statement stmt = conn.createStatement()) {
                for (String s : setSqls) {
                    if (s == null) {
                        continue;
                    }
                    sql = s;
                    stmt.execute(sql);
                    log.info("Execute [{}] succeeded", sql);
                }
            } catch (SQLException e) {
                log.error("Failed to execute {}", sql);
                throw new RuntimeException(e);
            }
        }
        return new ResponseDto<>();
    }

    @ApiOperation("获取数据库连接信息")
    @GetMapping("/database/current")
    public ResponseDto<BenchmarkDbInfo> getDatabaseInfo() {
        // Returns null data when no connection has been chosen or when the active one was deleted.
        BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
        return new ResponseDto<>(benchmarkDbInfo);
    }

    @ApiOperation("获取数据库连接信息")
    @GetMapping("/database")
    public ResponseDto<List<BenchmarkDbInfo>> getDatabaseInfoList() {
        // Reloads from the repository on every call, so the list reflects saves and deletes made
        // since startup.
        benchmarkDbInfoList = dbInfoRepository.findAll();
        return new ResponseDto<>(benchmarkDbInfoList);
    }

    /**
     * Handles each benchmark whose database name on dbInfo is not blank. The named database is
     * created in the requested mode, or, when CreateDbMode.from gives null, its mode is read from
     * the server. The mode is then stored on dbInfo and that benchmark's service is given the new
     * info. For example, with only the tpcc and tpch names set, the sysbench and transfer blocks
     * are skipped and their services are not called.
     */
    private void checkDbAndUpdateInfo(DatabaseInfoReq req, BenchmarkDbInfo dbInfo) {
        try (Connection conn = JdbcUtil.getDbConnection(dbInfo)) {
            // A null connection is turned into a clear connectivity error before any database work
            // starts.
            if (conn == null) {
                throw new RuntimeException("Failed to create connection, please check connectivity");
            }
            if (StringUtils.isNotBlank(dbInfo.getSysbenchDbName())) {
                CreateDbMode createDbMode = CreateDbMode.from(req.getSysbenchMode());
                if (createDbMode != null) {
                    JdbcUtil.createDb(conn, req.getSysbenchDbName(), createDbMode);
                } else {
                    createDbMode = JdbcUtil.getDbMode(conn, req.getSysbenchDbName());
                }
                dbInfo.setSysbenchMode(createDbMode);
                sysbenchService.updateDbInfo(dbInfo);
            }
            if (StringUtils.isNotBlank(dbInfo.getTpccDbName())) {
                CreateDbMode createDbMode = CreateDbMode.from(req.getTpccMode());
                if (createDbMode != null) {
                    JdbcUtil.createDb(conn, req.getTpccDbName(), createDbMode);
                } else {
                    createDbMode = JdbcUtil.getDbMode(conn, req.getTpccDbName());
                }
                dbInfo.setTpccMode(createDbMode);
                tpccService.updateDbInfo(dbInfo);
            }
            if (StringUtils.isNotBlank(dbInfo.getTpchDbName())) {
                CreateDbMode createDbMode = CreateDbMode.from(req.getTpchMode());
                if (createDbMode != null) {
                    JdbcUtil.createDb(conn, req.getTpchDbName(), createDbMode);
                } else {
                    createDbMode = JdbcUtil.getDbMode(conn, req.getTpchDbName());
                }
                dbInfo.setTpchMode(createDbMode);
                tpchService.updateDbInfo(dbInfo);
            }
            if (StringUtils.isNotBlank(dbInfo.getTransferDbName())) {
                CreateDbMode createDbMode = CreateDbMode.from(req.getTransferMode());
                if (createDbMode != null) {
                    JdbcUtil.createDb(conn, req.getTransferDbName(), createDbMode);
                } else {
                    createDbMode = JdbcUtil.getDbMode(conn, req.getTransferDbName());
                }
                dbInfo.setTransferMode(createDbMode);
                transferService.updateDbInfo(dbInfo);
            }
        } catch (SQLException e) {
            log.warn(e.getMessage());
            throw new RuntimeException("Failed to create connection: " + e.getMessage());
        }
    }




}
