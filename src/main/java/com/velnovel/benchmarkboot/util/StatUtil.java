/*
 * Interleaves two QPS series by position into one list, labelling them typePrefix-id1 and
 * typePrefix-id2 and keying each record by its index.
 */
package com.velnovel.benchmarkboot.util;

import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

import java.util.ArrayList;
import java.util.List;

public class StatUtil {
    public static List<QpsDataRecord> mergeQpsList(List<QpsDataRecord> qpsResultList1, Integer id1,
                                                   List<QpsDataRecord> qpsResultList2, Integer id2,
                                                   String typePrefix) {
        // Both lists must be non-empty.
        Preconditions.checkArgument(!qpsResultList1.isEmpty() && !qpsResultList2.isEmpty(),
                typePrefix + " cannot be empty");
        int len1 = qpsResultList1.size();
        int len2 = qpsResultList2.size();
        List<QpsDataRecord> mergedQpsList = new ArrayList<>(len1 + len2);
        int idx, len = Math.min(qpsResultList1.size(), qpsResultList2.size());
        String qpsType1 = typePrefix + "-" + id1;
        String qpsType2 = typePrefix + "-" + id2;
        // For lists of sizes 3 and 2 with prefix qps and ids 1 and 2, indexes 0 and 1 each yield
        // qps-1 then qps-2, and the tail loop adds index 2 as qps-1 only.
        for (idx = 0; idx < len; ++idx) {
            mergedQpsList.add(new QpsDataRecord(Integer.toString(idx), qpsType1, qpsResultList1.get(idx).getValue()));
            mergedQpsList.add(new QpsDataRecord(Integer.toString(idx), qpsType2, qpsResultList2.get(idx).getValue()));
        }
        // idx now equals the shorter size, so at most one of the two tail loops adds records.
        for (; idx < len1; ++idx) {
            mergedQpsList.add(new QpsDataRecord(Integer.toString(idx), qpsType1, qpsResultList1.get(idx).getValue()));
        }
        for (; idx < len2; ++idx) {
            mergedQpsList.add(new QpsDataRecord(Integer.toString(idx), qpsType2, qpsResultList2.get(idx).getValue()));
        }
        return mergedQpsList;
    }
}
