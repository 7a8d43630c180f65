/*
 * Names the database creation modes, maps case-insensitive text to them, and tells which modes
 * count as PolarDB-X.
 */
package com.velnovel.benchmarkboot.model.bo;

import org.apache.commons.lang.StringUtils;

public enum CreateDbMode {

    DRDS, AUTO, MYSQL;

    public static CreateDbMode from(String mode) {
        // Blank input gives null, as does "DEFAULT" below; matching ignores case, so "auto" gives
        // AUTO.
        if (StringUtils.isBlank(mode)) {
            return null;
        }
        switch (mode.toUpperCase()) {
        case "DRDS":
            return DRDS;
        case "AUTO":
            return AUTO;
        case "MYSQL":
            return MYSQL;
        case "DEFAULT":
            return null;
        default:
            // Any other text fails instead of falling back to a mode.
            throw new UnsupportedOperationException("Unknown db mode: " + mode);
        }
    }

    /**
     * True for the two modes other than MYSQL.
     */
    public boolean isPolardbX() {
        return this == DRDS || this == AUTO;
    }
}
