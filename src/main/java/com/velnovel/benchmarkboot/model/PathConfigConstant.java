/*
 * Resolves the filesystem locations used by the benchmark tools and exposes them as public fields.
 * Spring first injects the benchmark-path properties through the setters, and the data and tools
 * setters derive their dependent paths at once. After injection, init picks each tool home from a
 * JVM system property if present, else from the injected default. It then builds each config file
 * path from its home and logs the result. Fields set in init stay null until it has run.
 */
package com.velnovel.benchmarkboot.model;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PathConfigConstant {
    private static final Logger log = LoggerFactory.getLogger(PathConfigConstant.class);

    private static final String BATCH_TOOL_NAME = "batch-tool.jar";

    /**
     * Injected defaults, read only by init as fallbacks when no system property of the same name
     * is given.
     */
    private String DEFAULT_SYSBENCH_HOME;
    private String DEFAULT_TPCC_HOME;
    private String DEFAULT_TPCH_HOME;
    private String DEFAULT_TRANSFER_HOME;

    public String DATA_DIR;
    public String TOOLS_DIR;
    public String BATCH_TOOL_FILEPATH;
    public String TPCH_DATA_DIR;

    public String SYSBENCH_HOME;
    public String TPCC_HOME;
    public String TPCH_HOME;
    public String TRANSFER_HOME;

    public String SYSBENCH_CONF;
    public String TPCC_CONF;
    public String TPCC_ORIGIN_CONF;
    public String TPCH_CONF;
    public String TRANSFER_CONF;

    /**
     * The placeholder has no default value, so a missing property fails bean creation at startup.
     */
    @Value("${benchmark-path.sysbench}")
    public void setDefaultSysbenchHome(String defaultSysbenchHome) {
        DEFAULT_SYSBENCH_HOME = defaultSysbenchHome;
    }

    @Value("${benchmark-path.tpcc}")
    public void setDefaultTpccHome(String defaultTpccHome) {
        DEFAULT_TPCC_HOME = defaultTpccHome;
    }

    @Value("${benchmark-path.tpch}")
    public void setDefaultTpchHome(String defaultTpchHome) {
        DEFAULT_TPCH_HOME = defaultTpchHome;
    }

    @Value("${benchmark-path.transfer}")
    public void setDefaultTransferHome(String defaultTransferHome) {
        DEFAULT_TRANSFER_HOME = defaultTransferHome;
    }

    @Value("${benchmark-path.data}")
    public void setDataDir(String dataDir) {
        this.DATA_DIR = dataDir;
        // No separator is added, so a data dir of "/data/" gives "/data/tpch/" but "/data" gives
        // "/datatpch/".
        TPCH_DATA_DIR = dataDir + "tpch/";
    }

    @Value("${benchmark-path.tools}")
    public void setToolsDir(String toolsDir) {
        this.TOOLS_DIR = toolsDir;
        // Same plain concatenation: "/opt/tools/" gives "/opt/tools/batch-tool.jar".
        BATCH_TOOL_FILEPATH = toolsDir + BATCH_TOOL_NAME;
    }

    @PostConstruct
    public void init() {
        // 支持-DSYSBENCH_HOME=xxx在程序启动时指定压测sysbench路径
        this.SYSBENCH_HOME = System.getProperty("SYSBENCH_HOME", DEFAULT_SYSBENCH_HOME);
        // Built from the chosen home, so a -D override moves the config file as well.
        this.SYSBENCH_CONF = SYSBENCH_HOME + "/sysb.conf";
        // 支持-DTPCC_HOME=xxx在程序启动时指定压测tpcc路径
        this.TPCC_HOME = System.getProperty("TPCC_HOME", DEFAULT_TPCC_HOME);
        // The home gets "/" appended, so a home configured without a trailing slash gives
        // "/tpcc/props.velnovel".
        this.TPCC_CONF = TPCC_HOME + "/props.velnovel";
        this.TPCC_ORIGIN_CONF = TPCC_HOME + "/props.mysql";
        // TPCH_HOME can be overridden with -DTPCH_HOME in the same way as the other homes.
        this.TPCH_HOME = System.getProperty("TPCH_HOME", DEFAULT_TPCH_HOME);
        this.TPCH_CONF = TPCH_HOME + "/conn-params.conf";
        // 支持-DTRANSFER_HOME=xxx在程序启动时指定压测transfer路径
        this.TRANSFER_HOME = System.getProperty("TRANSFER_HOME", DEFAULT_TRANSFER_HOME);
        this.TRANSFER_CONF = TRANSFER_HOME + "/config_velnovel.toml";

        // Called last, so it logs the final resolved values.
        validate();
    }

    /**
     * Only logs the directories; it checks nothing and throws nothing.
     */
    private void validate() {
        log.info("Sysbench home: {}", SYSBENCH_HOME);
        log.info("TPC-C home: {}", TPCC_HOME);
        log.info("TPC-H home: {}", TPCH_HOME);
        log.info("Transfer home: {}", TRANSFER_HOME);
        log.info("Tools home: {}", TOOLS_DIR);
    }
}
