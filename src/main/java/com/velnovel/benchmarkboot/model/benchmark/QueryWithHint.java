/*
 * Wraps a SQL statement and an optional hint into one statement that starts with a TDDL cmd_extra
 * comment.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.util.Preconditions;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;

public class QueryWithHint {
    private final String sql;
    private final String hint;

    public QueryWithHint(@NotNull String sql, String hint) {
        Preconditions.checkArgument(!sql.isBlank(), "Sql cannot be empty");
        // A hint holding the comment terminator would close the comment early and leak the rest of
        // the hint into the SQL text.
        Preconditions.checkArgument(hint == null || !hint.contains("*/"), "Hint cannot contain '*/'");
        this.sql = sql;
        this.hint = hint;
    }

    public String getSqlWithHint() {
        if (StringUtils.isBlank(hint)) {
            return "/*+ TDDL: cmd_extra() */ " + sql;
        }
        return String.format("/*+ TDDL: cmd_extra(%s) */ %s", hint, sql);
    }
}
