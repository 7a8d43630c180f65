/*
 * Holds one stored target-database connection: either a single host and port or a load-balance
 * address whose first pair also fills host and port, plus credentials and a database name and
 * create mode for each of the sysbench, TPC-C, TPC-H and transfer benchmarks. from builds an
 * unsaved record from a request, updateFrom copies an incoming record onto an existing one, and
 * getDbName picks the database name for a benchmark type. The real password is read only through
 * fetchPasswordPlainText; getPassword always returns the mask, and toString, equals and hashCode
 * all read that mask instead.
 */
package com.velnovel.benchmarkboot.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.velnovel.benchmarkboot.model.LoadBalanceAddr;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkType;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.dto.req.DatabaseInfoReq;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.CreationTimestamp;

/**
 * Besides the generated id key, the table gets a secondary index on the host column.
 */
@Entity
@Table(indexes = {
    @Index(columnList = "host")
})
public class BenchmarkDbInfo {

    /** 密码屏蔽 */
    private static final String MASKED_PASSWORD_STRING = "******";

    // With AUTO the JPA provider chooses how ids are generated; the id stays null until the record
    // is persisted, and from never sets it, so saving its result inserts a new row.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    @Column(nullable = false)
    private String host;

    @Column(nullable = false)
    private Integer port;

    // Null means single-host mode, and isLoadBalance also treats an empty or whitespace-only value
    // as single-host.
    @Column(nullable = true)
    private String loadBalanceAddr = null;

    @Column(nullable = false)
    private String user;

    /** JSON 序列化时，密码将会被隐藏 */
    @Column(nullable = false)
    private String password;

    // Each of the four database-name columns is returned by getDbName for its benchmark type.
    private String sysbenchDbName;

    // ORDINAL stores the constant's position, so reordering or inserting CreateDbMode constants
    // changes what existing rows mean; the same holds for the other three mode columns.
    @Enumerated(EnumType.ORDINAL)
    private CreateDbMode sysbenchMode = null;

    private String tpccDbName;

    @Enumerated(EnumType.ORDINAL)
    private CreateDbMode tpccMode = null;

    private String tpchDbName;

    @Enumerated(EnumType.ORDINAL)
    private CreateDbMode tpchMode = null;

    private String transferDbName;

    @Enumerated(EnumType.ORDINAL)
    private CreateDbMode transferMode = null;

    // Hibernate fills this once on insert and the column is excluded from updates; fastjson writes
    // it with the given pattern.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createdAt;

    // Builds an unsaved record from a request; id and createdAt stay null, and none of the four
    // create modes is set, so all of them stay null here.
    public static BenchmarkDbInfo from(DatabaseInfoReq dbInfo) {
        BenchmarkDbInfo benchmarkDbInfo = new BenchmarkDbInfo();

        // In load-balance mode the request host is parsed as an address list: the full address is
        // kept, and host and port, both non-null columns, take the values of its first pair.
        if (dbInfo.isLoadBalance()) {
            LoadBalanceAddr lbAddr = LoadBalanceAddr.parse(dbInfo.getHost());
            benchmarkDbInfo.loadBalanceAddr = lbAddr.getAddr();
            benchmarkDbInfo.host = lbAddr.getFirstAddrPair().getFirst();
            benchmarkDbInfo.port = lbAddr.getFirstAddrPair().getSecond();
        } else {
            // Single-host mode takes the port straight from the request and clears
            // loadBalanceAddr, so isLoadBalance returns false for this record.
            benchmarkDbInfo.host = dbInfo.getHost();
            benchmarkDbInfo.port = dbInfo.getPort();
            benchmarkDbInfo.loadBalanceAddr = null;
        }
        benchmarkDbInfo.user = dbInfo.getUser();
        // Copies whatever the request's getPassword returns; this entity's own getter masks only
        // on read, so the stored field holds the plaintext.
        benchmarkDbInfo.password = dbInfo.getPassword();
        benchmarkDbInfo.sysbenchDbName = dbInfo.getSysbenchDbName();
        benchmarkDbInfo.tpccDbName = dbInfo.getTpccDbName();
        benchmarkDbInfo.tpchDbName = dbInfo.getTpchDbName();
        benchmarkDbInfo.transferDbName = dbInfo.getTransferDbName();

        return benchmarkDbInfo;
    }

    /**
     * 是否采用负载均衡模式，
     * 若为 true，则使用 loadBalanceAddr，
     * 若为 false，则单机模式，使用 host + port 作为地址。
     */
    public boolean isLoadBalance() {
        // isNotBlank is false for null, "" and "   ", so any of these selects host plus port.
        return StringUtils.isNotBlank(loadBalanceAddr);
    }

    /**
     * 获取密码，用于连接 DB
     */
    public String fetchPasswordPlainText() {
        // This is the only method that hands out the stored password, and it is used for real
        // connections; it lacks a get or is prefix, so bean-style serializers such as fastjson do
        // not treat it as a property.
        return password;
    }

    /**
     * 获取密码，用于展示
     */
    public String getPassword() {
        // Always returns the mask, whatever is stored, so JSON output and toString never show the
        // real password.
        return MASKED_PASSWORD_STRING;
    }

    /**
     * 根据来源记录 更新其他信息
     */
    public void updateFrom(BenchmarkDbInfo benchmarkDbInfo) {
        // Overwrites every connection and benchmark field with the source's values, including
        // nulls; id and createdAt are left alone, so this row keeps its identity and creation
        // time.
        this.setHost(benchmarkDbInfo.getHost());
        this.setPort(benchmarkDbInfo.getPort());
        this.setUser(benchmarkDbInfo.getUser());
        this.setLoadBalanceAddr(benchmarkDbInfo.getLoadBalanceAddr());
        // The plaintext accessor is needed here, because copying through getPassword would replace
        // the stored password with the mask.
        this.setPassword(benchmarkDbInfo.fetchPasswordPlainText());
        this.setSysbenchDbName(benchmarkDbInfo.getSysbenchDbName());
        this.setSysbenchMode(benchmarkDbInfo.getSysbenchMode());
        this.setTpccDbName(benchmarkDbInfo.getTpccDbName());
        this.setTpccMode(benchmarkDbInfo.getTpccMode());
        this.setTpchDbName(benchmarkDbInfo.getTpchDbName());
        this.setTpchMode(benchmarkDbInfo.getTpchMode());
        this.setTransferDbName(benchmarkDbInfo.getTransferDbName());
        this.setTransferMode(benchmarkDbInfo.getTransferMode());
    }

    /**
     * 获取指定类型下的数据库名称
     */
    public String getDbName(BenchmarkType type) {
        // Switching on a null type throws NullPointerException before the default is reached; the
        // default only fires for a BenchmarkType constant that has no case here.
        switch (type) {
            case SYSBENCH:
                return sysbenchDbName;
            case TPCC:
                return tpccDbName;
            case TPCH:
                return tpchDbName;
            case TRANSFER:
                return transferDbName;
            default:
                throw new UnsupportedOperationException("Unknown benchmark type: " + type.getName());
        }
    }

    public Integer getId() { return id; }
    public String getHost() { return host; }
    public Integer getPort() { return port; }
    public String getLoadBalanceAddr() { return loadBalanceAddr; }
    public String getUser() { return user; }
    public String getSysbenchDbName() { return sysbenchDbName; }
    public CreateDbMode getSysbenchMode() { return sysbenchMode; }
    public String getTpccDbName() { return tpccDbName; }
    public CreateDbMode getTpccMode() { return tpccMode; }
    public String getTpchDbName() { return tpchDbName; }
    public CreateDbMode getTpchMode() { return tpchMode; }
    public String getTransferDbName() { return transferDbName; }
    public CreateDbMode getTransferMode() { return transferMode; }
    public Date getCreatedAt() { return createdAt; }

    public void setId(final Integer id) { this.id = id; }
    public void setHost(final String host) { this.host = host; }
    public void setPort(final Integer port) { this.port = port; }
    public void setLoadBalanceAddr(final String loadBalanceAddr) {
        this.loadBalanceAddr = loadBalanceAddr;
    }
    public void setUser(final String user) { this.user = user; }
    public void setPassword(final String password) { this.password = password; }
    public void setSysbenchDbName(final String sysbenchDbName) {
        this.sysbenchDbName = sysbenchDbName;
    }
    public void setSysbenchMode(final CreateDbMode sysbenchMode) {
        this.sysbenchMode = sysbenchMode;
    }
    public void setTpccDbName(final String tpccDbName) {
        this.tpccDbName = tpccDbName;
    }
    public void setTpccMode(final CreateDbMode tpccMode) { this.tpccMode = tpccMode; }
    public void setTpchDbName(final String tpchDbName) {
        this.tpchDbName = tpchDbName;
    }
    public void setTpchMode(final CreateDbMode tpchMode) { this.tpchMode = tpchMode; }
    public void setTransferDbName(final String transferDbName) {
        this.transferDbName = transferDbName;
    }
    public void setTransferMode(final CreateDbMode transferMode) {
        this.transferMode = transferMode;
    }
    public void setCreatedAt(final Date createdAt) { this.createdAt = createdAt; }

    // Compares every field through its getter, id and createdAt included, so a saved record never
    // equals an unsaved copy. Password enters only as the mask, so records that differ only in
    // password compare equal.
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BenchmarkDbInfo)) return false;
        final BenchmarkDbInfo other = (BenchmarkDbInfo) o;
        // Asking the other object's canEqual keeps the comparison symmetric when a subclass
        // overrides canEqual to refuse equality with this type.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$port = this.getPort();
        final Object other$port = other.getPort();
        if (this$port == null ? other$port != null : !this$port.equals(other$port)) return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$loadBalanceAddr = this.getLoadBalanceAddr();
        final Object other$loadBalanceAddr = other.getLoadBalanceAddr();
        if (this$loadBalanceAddr == null ? other$loadBalanceAddr != null : !this$loadBalanceAddr.equals(other$loadBalanceAddr))
            return false;
        final Object this$user = this.getUser();
        final Object other$user = other.getUser();
        if (this$user == null ? other$user != null : !this$user.equals(other$user)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        final Object this$sysbenchDbName = this.getSysbenchDbName();
        final Object other$sysbenchDbName = other.getSysbenchDbName();
        if (this$sysbenchDbName == null ? other$sysbenchDbName != null : !this$sysbenchDbName.equals(other$sysbenchDbName))
            return false;
        final Object this$sysbenchMode = this.getSysbenchMode();
        final Object other$sysbenchMode = other.getSysbenchMode();
        if (this$sysbenchMode == null ? other$sysbenchMode != null : !this$sysbenchMode.equals(other$sysbenchMode))
            return false;
        final Object this$tpccDbName = this.getTpccDbName();
        final Object other$tpccDbName = other.getTpccDbName();
        if (this$tpccDbName == null ? other$tpccDbName != null : !this$tpccDbName.equals(other$tpccDbName)) return false;
        final Object this$tpccMode = this.getTpccMode();
        final Object other$tpccMode = other.getTpccMode();
        if (this$tpccMode == null ? other$tpccMode != null : !this$tpccMode.equals(other$tpccMode)) return false;
        final Object this$tpchDbName = this.getTpchDbName();
        final Object other$tpchDbName = other.getTpchDbName();
        if (this$tpchDbName == null ? other$tpchDbName != null : !this$tpchDbName.equals(other$tpchDbName)) return false;
        final Object this$tpchMode = this.getTpchMode();
        final Object other$tpchMode = other.getTpchMode();
        if (this$tpchMode == null ? other$tpchMode != null : !this$tpchMode.equals(other$tpchMode)) return false;
        final Object this$transferDbName = this.getTransferDbName();
        final Object other$transferDbName = other.getTransferDbName();
        if (this$transferDbName == null ? other$transferDbName != null : !this$transferDbName.equals(other$transferDbName))
            return false;
        final Object this$transferMode = this.getTransferMode();
        final Object other$transferMode = other.getTransferMode();
        if (this$transferMode == null ? other$transferMode != null : !this$transferMode.equals(other$transferMode))
            return false;
        final Object this$createdAt = this.getCreatedAt();
        final Object other$createdAt = other.getCreatedAt();
        if (this$createdAt == null ? other$createdAt != null : !this$createdAt.equals(other$createdAt)) return false;
        return true;
    }

    // A subclass that adds state can override this to return false for plain BenchmarkDbInfo
    // instances.
    protected boolean canEqual(final Object other) { return other instanceof BenchmarkDbInfo; }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 + its hash, and a null field counts as 43. For
        // example, with a null id and a null port, result goes 1 → 1*59+43 = 102 → 102*59+43 =
        // 6061. Int overflow wraps silently, and password again adds only the mask's hash, which
        // matches equals.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $port = this.getPort();
        result = result * PRIME + ($port == null ? 43 : $port.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $loadBalanceAddr = this.getLoadBalanceAddr();
        result = result * PRIME + ($loadBalanceAddr == null ? 43 : $loadBalanceAddr.hashCode());
        final Object $user = this.getUser();
        result = result * PRIME + ($user == null ? 43 : $user.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $sysbenchDbName = this.getSysbenchDbName();
        result = result * PRIME + ($sysbenchDbName == null ? 43 : $sysbenchDbName.hashCode());
        final Object $sysbenchMode = this.getSysbenchMode();
        result = result * PRIME + ($sysbenchMode == null ? 43 : $sysbenchMode.hashCode());
        final Object $tpccDbName = this.getTpccDbName();
        result = result * PRIME + ($tpccDbName == null ? 43 : $tpccDbName.hashCode());
        final Object $tpccMode = this.getTpccMode();
        result = result * PRIME + ($tpccMode == null ? 43 : $tpccMode.hashCode());
        final Object $tpchDbName = this.getTpchDbName();
        result = result * PRIME + ($tpchDbName == null ? 43 : $tpchDbName.hashCode());
        final Object $tpchMode = this.getTpchMode();
        result = result * PRIME + ($tpchMode == null ? 43 : $tpchMode.hashCode());
        final Object $transferDbName = this.getTransferDbName();
        result = result * PRIME + ($transferDbName == null ? 43 : $transferDbName.hashCode());
        final Object $transferMode = this.getTransferMode();
        result = result * PRIME + ($transferMode == null ? 43 : $transferMode.hashCode());
        final Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        return result;
    }

    // The password appears as the mask because this goes through getPassword.
    public String toString() {
        return "BenchmarkDbInfo(id=" + this.getId() + ", host=" + this.getHost() + ", port=" + this.getPort() + ", loadBalanceAddr=" + this.getLoadBalanceAddr() + ", user=" + this.getUser() + ", password=" + this.getPassword() + ", sysbenchDbName=" + this.getSysbenchDbName() + ", sysbenchMode=" + this.getSysbenchMode() + ", tpccDbName=" + this.getTpccDbName() + ", tpccMode=" + this.getTpccMode() + ", tpchDbName=" + this.getTpchDbName() + ", tpchMode=" + this.getTpchMode() + ", transferDbName=" + this.getTransferDbName() + ", transferMode=" + this.getTransferMode() + ", createdAt=" + this.getCreatedAt() + ")";
    }
}
