/*
 * Describes the target database: host, port and credentials, plus a database name and a mode for
 * each benchmark. Lombok @Data supplies the getters, and the hand-written setters trim every
 * string before storing it. StringUtils.trim returns null for null, so absent values stay null
 * rather than failing. A port of 0 or below marks the connection as load-balanced.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

@Data
@ApiModel("目标数据库信息")
public class DatabaseInfoReq {
    @NotBlank(message = "host不能为空")
    private String host;

    @NotNull(message = "port不能为空")
    private int port;

    @NotBlank(message = "user不能为空")
    private String user;

    /**
     * Unlike host and user, no blank check applies, so an empty or missing password is accepted.
     */
    private String password;

    // Sysbench
    private String sysbenchDbName;
    /**
     * Each benchmark has its own name and mode pair, so one request can point different benchmarks
     * at different databases.
     */
    private String sysbenchMode;
    // TPCC
    private String tpccDbName;
    private String tpccMode;
    // TPCH
    private String tpchDbName;
    private String tpchMode;
    // Transfer
    private String transferDbName;
    private String transferMode;

    /**
     * For example, port 0 or -1 gives true and port 3306 gives false.
     */
    public boolean isLoadBalance(){
        return port <= 0;
    }

    public void setSysbenchMode(final String sysbenchMode) {
        this.sysbenchMode = StringUtils.trim(sysbenchMode);
    }

    public void setTpccMode(final String tpccMode) {
        this.tpccMode = StringUtils.trim(tpccMode);
    }

    public void setTpchMode(final String tpchMode) {
        this.tpchMode = StringUtils.trim(tpchMode);
    }

    public void setTransferMode(final String transferMode) {
        this.transferMode = StringUtils.trim(transferMode);
    }

    public void setHost(final String host) {
        this.host = StringUtils.trim(host);
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setUser(final String user) {
        this.user = StringUtils.trim(user);
    }

    public void setPassword(final String password) {
        this.password = StringUtils.trim(password);
    }

    public void setSysbenchDbName(final String sysbenchDbName) {
        this.sysbenchDbName = StringUtils.trim(sysbenchDbName);
    }

    public void setTpccDbName(final String tpccDbName) {
        this.tpccDbName = StringUtils.trim(tpccDbName);
    }

    public void setTpchDbName(final String tpchDbName) {
        this.tpchDbName = StringUtils.trim(tpchDbName);
    }

    public void setTransferDbName(final String transferDbName) {
        this.transferDbName = StringUtils.trim(transferDbName);
    }
}
