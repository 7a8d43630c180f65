/*
 * Spring component that reads the 22 TPC-H query files under TPCH_HOME's tpch-queries directory
 * once after construction and keeps them in memory. Callers fetch a query by its 1-based id, plain
 * or as EXPLAIN, wrapped with a hint through QueryWithHint.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.model.PathConfigConstant;
import com.velnovel.benchmarkboot.util.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TpchQuery {

    private static final Logger log = LoggerFactory.getLogger(TpchQuery.class);

    private final String queryDir;

    public static final int MIN_QUERY_ID = 1;
    public static final int MAX_QUERY_ID = 22;

    /**
     * The slot index is the query id minus one.
     */
    private final String[] queries = new String[MAX_QUERY_ID];

    @Autowired
    public TpchQuery(PathConfigConstant pathConfigConstant) {
        this.queryDir = pathConfigConstant.TPCH_HOME + "/tpch-queries/";
    }

    @PostConstruct
    public void loadQuery() {
        for (int queryId = MIN_QUERY_ID; queryId <= MAX_QUERY_ID; ++queryId) {
            // For example, query 3 maps to the file 03.sql.
            String fileName = String.format("%s/%02d.sql", queryDir, queryId);
            try {
                // The bytes are decoded with the platform default charset.
                queries[queryId - 1] = new String(Files.readAllBytes(Paths.get(fileName)));
            } catch (IOException e) {
                log.error("Failed to load query-{}", queryId);
                // An unreadable file aborts bean initialization, so startup fails rather than
                // running with only some of the queries.
                throw new RuntimeException(e);
            }
        }
    }

    public String getSqlWithHint(int queryId, String hint) {
        // Rejects ids outside 1..22 so the array index below stays in range.
        Preconditions.checkArgument(queryId >= MIN_QUERY_ID && queryId <= MAX_QUERY_ID, queryId);
        queryId--;
        return new QueryWithHint(queries[queryId], hint).getSqlWithHint();
    }

    public String getExplainSqlWithHint(int queryId, String hint) {
        Preconditions.checkArgument(queryId >= MIN_QUERY_ID && queryId <= MAX_QUERY_ID, queryId);
        queryId--;
        return new QueryWithHint("EXPLAIN " + queries[queryId], hint).getSqlWithHint();
    }
}
