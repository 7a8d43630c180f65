/*
 * Backs the transfer benchmark on top of BaseBenchmarkService. It points the transfer fields of
 * the database info at a chosen logical database and checks that an accounts table exists. The
 * data check only reports the row count and balance sum, and every history operation (compare,
 * delete) throws HistoryNotSupportException.
 */
package com.velnovel.benchmarkboot.service.impl;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;
import com.velnovel.benchmarkboot.exception.HistoryNotSupportException;
import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.model.benchmark.RunningContext;
import com.velnovel.benchmarkboot.model.benchmark.TransferContext;
import com.velnovel.benchmarkboot.model.bo.CompareResult;
import com.velnovel.benchmarkboot.model.bo.LogicalDbInfo;
import com.velnovel.benchmarkboot.model.bo.QpsCompareResult;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;
import com.velnovel.benchmarkboot.service.ITransferBenchmark;
import com.velnovel.benchmarkboot.service.worker.BenchmarkAccessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("pathConfigConstant")
public class TransferService extends BaseBenchmarkService implements ITransferBenchmark {

  private static final Logger log = LoggerFactory.getLogger(TransferService.class);

  @Autowired
  public TransferService(PathConfigConstant configConstant, BenchmarkAccessor transferAccessor) {
    super(configConstant, transferAccessor);
  }

  @Override
  protected void updateByNewDbInfo(BenchmarkDbInfo dbInfo, LogicalDbInfo newDbInfo) {
    dbInfo.setTransferDbName(newDbInfo.getDbName());
    dbInfo.setTransferMode(newDbInfo.getDbMode());
  }

  @Override
  protected boolean validateTables(Statement stmt, MultiLineMessageBuilder result)
      throws SQLException {
    boolean exist = false;
    try (ResultSet rs = stmt.executeQuery("SHOW TABLES")) {
      while (rs.next()) {
        if ("accounts".equalsIgnoreCase(rs.getString(1))) {
          exist = true;
          break;
        }
      }
    }
    if (exist) {
      result.appendLine("[accounts] table exists. ");
      return true;
    } else {
      result.appendLine(String.format("Missing table: [%s]. ", "accounts"));
      return false;
    }
  }

  @Override
  protected boolean validateData(Statement stmt, MultiLineMessageBuilder result)
      throws SQLException {
    try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM accounts")) {
      rs.next();
      int tableSize = rs.getInt(1);
      result.appendLine(String.format("Checked [%s] rows: %d. ", "accounts", tableSize));
    }
    try (ResultSet rs = stmt.executeQuery("SELECT sum(balance) FROM accounts")) {
      rs.next();
      // Read as a long: accounts times balance can pass the int range.
      long sum = rs.getLong(1);
      result.appendLine(String.format("Checked sum(balance): %d. ", sum));
    }
    return true;
  }

  @Override
  public QpsCompareResult compareResult(Integer id1, Integer id2) {
    throw new HistoryNotSupportException();
  }

  @Override
  public CompareResult compareResultInner(List<Integer> idList) {
    throw new HistoryNotSupportException();
  }

  @Override
  public void deleteInner(List<Integer> idList) {
    throw new HistoryNotSupportException();
  }

  @Override
  public RunningContext getContext() {
    return TransferContext.getInstance();
  }

}
