/*
 * Wraps a list of QPS data records as a response, with equality, hashing and printing based only
 * on that list.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

import com.velnovel.benchmarkboot.model.bo.QpsDataRecord;

import java.util.List;

public class QpsResultRsp {
    /**
     * Package-private rather than private, so classes in this package can read or replace the list
     * without going through the accessors.
     */
    List<QpsDataRecord> qpsDataRecordList;

    /**
     * This is the only constructor, so there is no no-argument way to build an instance. It stores
     * the given list without any check, and a null list is accepted.
     */
    public QpsResultRsp(final List<QpsDataRecord> qpsDataRecordList) {
        this.qpsDataRecordList = qpsDataRecordList;
    }


    public List<QpsDataRecord> getQpsDataRecordList() {
        return this.qpsDataRecordList;
    }

    public void setQpsDataRecordList(final List<QpsDataRecord> qpsDataRecordList) {
        this.qpsDataRecordList = qpsDataRecordList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof QpsResultRsp)) {
            return false;
        }
        final QpsResultRsp other = (QpsResultRsp) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$qpsDataRecordList = this.getQpsDataRecordList();
        final Object other$qpsDataRecordList = other.getQpsDataRecordList();
        if (this$qpsDataRecordList == null ? other$qpsDataRecordList != null : !this$qpsDataRecordList.equals(other$qpsDataRecordList)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof QpsResultRsp;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $qpsDataRecordList = this.getQpsDataRecordList();
        // A null list hashes to 1*59+43=102.
        result = result * PRIME + ($qpsDataRecordList == null ? 43 : $qpsDataRecordList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "QpsResultRsp(qpsDataRecordList=" + this.getQpsDataRecordList() + ")";
    }
}
