/*
 * Backs the TPC-H benchmark on top of BaseBenchmarkService. It supplies the TPC-H context and
 * database fields, checks that the TPC-H tables exist and that their row counts match a single
 * scale factor, and reads and deletes stored runs through TpchRunRepository. It also compares
 * query plans: a query id and hint go through TpchQuery to an EXPLAIN statement, explainTpchQuery
 * turns the output into plan nodes, and VelnovelPlanTree diffs them. The plan and index lookups
 * open a new connection on each call from the BenchmarkDbInfo held by the BenchmarkContext
 * singleton, so they follow whichever database that context currently points to.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.entity.TpchRunInfo;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.benchmark.BenchmarkContext;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.TpchContext;
import com.velnovel.benchmarkboot.model.benchmark.TpchQuery;
import com.velnovel.benchmarkboot.model.benchmark.TpchTableInfo;
import com.velnovel.benchmarkboot.model.bo.ColoredVelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.ComparePlanResult;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.bo.VelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.VelnovelPlanTree;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.repo.TpchRunRepository;
import com.velnovel.benchmarkboot.service.ITpchBenchmark;
import com.velnovel.benchmarkboot.service.worker.BenchmarkAccessor;
import com.velnovel.benchmarkboot.util.JdbcUtil;
import com.velnovel.benchmarkboot.util.TpchUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Spring initializes the bean named pathConfigConstant before this service.
 */
@Service
@DependsOn("pathConfigConstant")
public class TpchService extends BaseBenchmarkService implements ITpchBenchmark {

  private static final Logger log = LoggerFactory.getLogger(TpchService.class);
  @Resource
  private TpchQuery tpchQuery;
  @Resource
  private TpchRunRepository tpchRunRepository;

  @Autowired
  public TpchService(PathConfigConstant configConstant, BenchmarkAccessor tpchAccessor) {
    super(configConstant, tpchAccessor);
  }

  @Override
  protected void updateByNewDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo) {
    dbInfo.setTpchDbName(newDbInfo.getDbName());
    dbInfo.setTpchMode(newDbInfo.getDbMode());
  }

  @Override
  public QpsCompareResult compareResult(Integer id1, Integer id2) {
    throw new UnsupportedOperationException();
  }

  @Override
  public CompareResult<TpchRunInfo> compareResultInner(List<Integer> idList) {
    List<TpchRunInfo> runInfoList = tpchRunRepository.findByIdList(idList);
    return new CompareResult<>(runInfoList);
  }

  @Override
  public void deleteInner(List<Integer> idList) {
    tpchRunRepository.deleteByIdList(idList);
  }

  @Override
  public RunningContext getContext() {
    return TpchContext.getInstance();
  }

  @Override
  protected boolean validateTables(Statement stmt, MultiLineMessageBuilder result)
      throws SQLException {
    // Works on a copy so the shared name set is not changed; each name returned by SHOW TABLES is
    // removed, and any name left over is a missing table.
    Set<String> tableNameSet = new HashSet<>(TpchUtil.TABLE_NAMES);
    try (ResultSet rs = stmt.executeQuery("SHOW TABLES")) {
      while (rs.next()) {
        // Removal is an exact string match, so a table whose name differs only in letter case
        // still counts as missing.
        tableNameSet.remove(rs.getString(1));
      }
    }
    if (tableNameSet.isEmpty()) {
      result.appendLine("All tables exist. ");
      return true;
    } else {
      result.appendLine(String.format("Missing tables: [%s]. ", String.join(",", tableNameSet)));
      return false;
    }
  }

  @Override
  protected boolean validateData(Statement stmt, MultiLineMessageBuilder result)
      throws SQLException {
    TpchTableInfo targetInfo = TpchTableInfo.SUPPLIER;
    int scaleFactor;
    try (ResultSet rs = stmt.executeQuery(String.format("SELECT COUNT(*) FROM `%s`",
        targetInfo.getName()))) {
      rs.next();
      int size = rs.getInt(1);
      int baseSize = (int) targetInfo.getSize(1);
      // The zero check is needed because 0 % baseSize is 0; for example, with a scale-1 size of
      // 10000, a count of 25000 fails the remainder test and a count of 0 fails the zero test.
      if (size % baseSize != 0 || size == 0) {
        result.appendLine(String
            .format("Table [%s] size is incorrect, expected %d * scaleFactor, but got %d. ",
                targetInfo.getName(), baseSize, size));
        return false;
      }
      // With the same base size, a count of 30000 gives a scale factor of 3, which then drives
      // every expected table size.
      scaleFactor = size / baseSize;
    }
    // Stops at the first table that fails, so later tables get no message lines.
    for (TpchTableInfo tableInfo : TpchTableInfo.TABLE_INFOS) {
      if (!checkTableSize(stmt, scaleFactor, tableInfo, result)) {
        return false;
      }
    }
    return true;
  }

  private boolean checkTableSize(Statement stmt, int scaleFactor, TpchTableInfo table,
      MultiLineMessageBuilder result) throws SQLException {
    try (ResultSet rs = stmt.executeQuery(String.format("SELECT COUNT(*) FROM `%s`",
        table.getName()))) {
      rs.next();
      long actualSize = rs.getLong(1);
      long expectedSize = table.getSize(scaleFactor);
      // Exact tables must match to the row.
      if (!table.isApproximateSize() && actualSize != expectedSize) {
        result.appendLine(String.format("Table [%s] size is incorrect, expected %d, but got %d. ",
            table.getName(), expectedSize, actualSize));
        return false;
      }
      // Approximate tables may be off by up to one thousandth of the expected size; for example,
      // an expected 6000000 allows any count from 5994000 to 6006000.
      if (table.isApproximateSize() && Math.abs(actualSize - expectedSize) > expectedSize / 1e3) {
        result.appendLine(
            String.format("Table [%s] size is incorrect, expected about %d, but got %d. ",
                table.getName(), expectedSize, actualSize));
        return false;
      }
      result.appendLine(String.format("Table [%s] checked OK. ", table.getName()));
    }
    return true;
  }

  /**
   * Builds the EXPLAIN statement for queryId with the given hint and returns its parsed plan lines
   * in output order.
   */
  public List<VelnovelPlanNode> getQueryPlan(int queryId, String hint) {
    String explainSqlWithHint = tpchQuery.getExplainSqlWithHint(queryId, hint);
    return explainTpchQuery(explainSqlWithHint);
  }

  /**
   * Runs the two EXPLAINs one after the other on separate connections, then reports "same" or
   * "different" along with both plans marked against each other.
   */
  public ComparePlanResult compareQueryPlan(int queryId, String hint1, String hint2) {
    String explainSqlWithHint = tpchQuery.getExplainSqlWithHint(queryId, hint1);
    List<VelnovelPlanNode> plan1 = explainTpchQuery(explainSqlWithHint);
    explainSqlWithHint = tpchQuery.getExplainSqlWithHint(queryId, hint2);
    List<VelnovelPlanNode> plan2 = explainTpchQuery(explainSqlWithHint);
    List<ColoredVelnovelPlanNode> coloredPlan1 = new ArrayList<>();
    List<ColoredVelnovelPlanNode> coloredPlan2 = new ArrayList<>();
    String message;
    if (comparePlan(plan1, plan2, coloredPlan1, coloredPlan2)) {
      message = "same";
    } else {
      message = "different";
    }
    return new ComparePlanResult(coloredPlan1, coloredPlan2, message);
  }

  /**
   * Fills coloredPlan1 and coloredPlan2 as output parameters, marking each tree against the other
   * in both directions, and returns whether the two trees are equal.
   */
  private boolean comparePlan(List<VelnovelPlanNode> plan1, List<VelnovelPlanNode> plan2,
      List<ColoredVelnovelPlanNode> coloredPlan1, List<ColoredVelnovelPlanNode> coloredPlan2) {
    VelnovelPlanTree tree1 = VelnovelPlanTree.buildTree(plan1);
    VelnovelPlanTree tree2 = VelnovelPlanTree.buildTree(plan2);
    coloredPlan1.addAll(tree1.markDiff(tree2));
    coloredPlan2.addAll(tree2.markDiff(tree1));
    return tree1.equals(tree2);
  }

  /**
   * One line per secondary index on the TPC-H tables of the configured database, e.g.
   * "lineitem i_l_partkey: l_partkey,l_suppkey", read from information_schema.statistics.
   */
  public String getCreatedIndexes() {
    BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
    MultiLineMessageBuilder result = new MultiLineMessageBuilder();
    String sql = "SELECT table_name, index_name,"
        + " GROUP_CONCAT(column_name ORDER BY seq_in_index SEPARATOR ',')"
        + " FROM information_schema.statistics WHERE table_schema = ? AND index_name <> 'PRIMARY'"
        + " GROUP BY table_name, index_name ORDER BY table_name, index_name";
    // The schema name is bound as a parameter, and rows for non-primary indexes come back grouped
    // per table and index, with columns in index order.
    try (Connection conn = JdbcUtil.getDbConnection(benchmarkDbInfo);
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, benchmarkDbInfo.getTpchDbName());
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // Indexes on tables outside the TPC-H set are skipped.
          if (TpchUtil.TABLE_NAMES.contains(rs.getString(1))) {
            result.appendLine(String.format("%s %s: %s", rs.getString(1), rs.getString(2),
                rs.getString(3)));
          }
        }
      }
    } catch (SQLException e) {
      // Any SQL failure, including a failed connection, surfaces as an unchecked exception to the
      // caller.
      throw new RuntimeException(e);
    }
    return result.build();
  }

  /**
   * Runs the EXPLAIN on the TPC-H database and parses the first column of each row into a plan
   * node, stopping at an empty line or a line starting with "HitCache". A result with no rows at
   * all is treated as an error, while a first row that is already a stop line yields an empty
   * list.
   */
  private List<VelnovelPlanNode> explainTpchQuery(String queryWithHint) {
    BenchmarkDbInfo benchmarkDbInfo = BenchmarkContext.getInstance().getBenchmarkDbInfo();
    List<VelnovelPlanNode> planNodeList = new ArrayList<>(16);
    try {
      try (Connection conn =
          JdbcUtil.getDbConnection(benchmarkDbInfo, benchmarkDbInfo.getTpchDbName());
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery(queryWithHint);) {
        if (rs.next()) {
          do {
            String line = rs.getString(1);
            if (StringUtils.isEmpty(line) || line.startsWith("HitCache")) {
              break;
            }
            planNodeList.add(VelnovelPlanNode.parseLine(line));
          } while (rs.next());
        } else {
          log.warn("Unexpected empty explain result: {}", queryWithHint);
          throw new RuntimeException("Unexpected empty explain result");
        }
      }
      return planNodeList;
    } catch (SQLException e) {
      log.error("Failed to exec: {}.", queryWithHint);
      throw new RuntimeException(e);
    }
  }
}
