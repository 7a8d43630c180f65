/*
 * Pairs a database name with its mode string for a response. Equality, hashing and printing cover
 * both fields and treat two nulls as equal.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

public class SingleDbInfoRsp {
    private String dbName;
    /**
     * A free-form string; nothing here limits it to known mode values.
     */
    private String dbMode;

    public String getDbName() {
        return this.dbName;
    }

    public String getDbMode() {
        return this.dbMode;
    }

    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    public void setDbMode(final String dbMode) {
        this.dbMode = dbMode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SingleDbInfoRsp)) {
            return false;
        }
        final SingleDbInfoRsp other = (SingleDbInfoRsp) o;
        // The other object's canEqual is consulted so a subclass can refuse equality from either
        // side.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$dbName = this.getDbName();
        final Object other$dbName = other.getDbName();
        if (this$dbName == null ? other$dbName != null : !this$dbName.equals(other$dbName)) {
            return false;
        }
        final Object this$dbMode = this.getDbMode();
        final Object other$dbMode = other.getDbMode();
        if (this$dbMode == null ? other$dbMode != null : !this$dbMode.equals(other$dbMode)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SingleDbInfoRsp;
    }

    @Override
    public int hashCode() {
        // The name is folded in before the mode, so swapping the two values usually changes the
        // hash. With both null, the name gives 1*59+43=102 and the mode then gives 102*59+43=6061.
        final int PRIME = 59;
        int result = 1;
        final Object $dbName = this.getDbName();
        result = result * PRIME + ($dbName == null ? 43 : $dbName.hashCode());
        final Object $dbMode = this.getDbMode();
        result = result * PRIME + ($dbMode == null ? 43 : $dbMode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SingleDbInfoRsp(dbName=" + this.getDbName() + ", dbMode=" + this.getDbMode() + ")";
    }
}
