/*
 * Parses plan text into one node per line and gives those nodes an equality on name and desc only,
 * so two plans can be compared line by line. parse splits on newlines and hands each line to
 * parseLine, which counts leading spaces for the level, reads the operator name up to '(' and then
 * uses either the LogicalView parser or the default one. Each node's name is rebuilt with four
 * spaces per level, so depth still affects comparison through the name even though level is left
 * out of equals.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.velnovel.benchmarkboot.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;

/**
 * One line of an execution plan. The level is taken from the leading spaces of the line,
 * the node is the text before the first '(' and the desc is the text inside the parentheses.
 */
@Data
@Slf4j
@ToString
@NoArgsConstructor
public class VelnovelPlanNode {

    private static final char INDENT_CHAR = ' ';
    /**
     * Two input spaces make one level.
     */
    private static final int INDENT_COUNT = 2;
    /**
     * Output indent per level, wider than the input indent.
     */
    private static final String INDENT_STR = "    ";

    private static final String LOGICAL_VIEW = "LogicalView";
    // used for finding LogicalView.tables=...
    private static final String LV_TABLES_PREFIX = "tables=\"";
    // used for finding LogicalView.sql=...
    private static final String LV_SQL_PREFIX = "sql=\"";

    /**
     * Holds the rebuilt indent and operator name, and for LogicalView also its tables in
     * parentheses.
     */
    private String node; // node name and obj
    private String desc;
    /**
     * Set by parseLine; nodes made only through a constructor keep 0.
     */
    private int level;

    public VelnovelPlanNode(String node) {
        this(node, "");
    }

    public VelnovelPlanNode(@NotNull String node, @NotNull String desc) {
        this.node = node;
        this.desc = desc;
    }

    /**
     * 将原始的执行计划字符串转换为便于比较的形式
     *
     * @param planStr 原始执行计划
     * @return 转换后的List
     */
    public static List<VelnovelPlanNode> parse(@NotNull String planStr) {
        // StringUtils.split drops empty tokens, so blank lines are skipped, but a line of only
        // spaces still reaches parseLine and fails there.
        String[] lines = StringUtils.split(planStr, '\n');
        List<VelnovelPlanNode> resList = new ArrayList<>(lines.length);
        for (String line : lines) {
            resList.add(parseLine(line));
        }
        return resList;
    }

    /**
     * 将原始执行计划的字符串的一行转换为便于比较的 PlanNode
     *
     * @param line 原始执行计划的一行
     * @return 转换后的 VelnovelPlanNode
     */
    public static VelnovelPlanNode parseLine(@NotNull String line) {
        VelnovelPlanNode planNode;
        int len = line.length();
        // An empty line is rejected; parse never passes one.
        Preconditions.checkArgument(len > 0, "Empty plan line");
        int idx;
        // count level
        for (idx = 0; idx < len && line.charAt(idx) == INDENT_CHAR; idx++) {
            // nothing to do
        }
        // Example: 6 leading spaces give level 3; odd counts round down, so 3 spaces give level 1.
        int level = idx / INDENT_COUNT;

        // read node
        StringBuilder stringBuilder = new StringBuilder(128);
        // If the line has no '(', the rest of the line becomes the name and idx ends at len.
        for (; idx < len && line.charAt(idx) != '('; idx++) {
            stringBuilder.append(line.charAt(idx));
        }
        String node = stringBuilder.toString();
        stringBuilder.setLength(0);
        try {
            // Only an exact LogicalView name gets the special parser; a name with a space before
            // '(' goes the default way.
            switch (node) {
            case LOGICAL_VIEW:
                planNode = parseLogicalView(line, idx, level);
                break;
            default:
                planNode = parseDefault(node, line, idx, level);
            }
        } catch (Exception e) {
            // Any parse error, such as a missing ')', is logged with the line and rethrown
            // unchecked.
            log.error("Failed at parsing line: {}", line);
            throw new RuntimeException(e);
        }
        // The constructors do not set level, so it is set here for both parsers.
        planNode.setLevel(level);
        return planNode;
    }

    private static VelnovelPlanNode parseDefault(String node, String line, int startIdx, int level) {
        // read desc
        int lastIdx = line.lastIndexOf(')');
        // Desc runs from the first '(' to the last ')', so nested parentheses stay inside, e.g.
        // Filter(cond=f(x)) gives cond=f(x); a missing ')' makes substring throw.
        String desc = line.substring(startIdx + 1, lastIdx);
        return new VelnovelPlanNode(getIndentStr(level) + node, desc);
    }

    private static VelnovelPlanNode parseLogicalView(String line, int startIdx, int level) {
        String tables = null;
        String desc = null;
        // read LogicalView.tables
        int tablesStartIdx = line.indexOf(LV_TABLES_PREFIX, startIdx);
        if (tablesStartIdx == -1) {
            // no tables in LogicalView node?
            tables = "";
        } else {
            tablesStartIdx += LV_TABLES_PREFIX.length();
            // Tables end at the next quote after the prefix.
            int lastIdx = line.indexOf("\"", tablesStartIdx);
            tables = line.substring(tablesStartIdx, lastIdx);
        }

        // read LogicalView.sql
        int descStartIdx = line.indexOf(LV_SQL_PREFIX, startIdx);
        if (descStartIdx == -1) {
            // no sql?
            desc = "";
        } else {
            descStartIdx += LV_SQL_PREFIX.length();
            int lastIdx = line.lastIndexOf("\"");
            desc = line.substring(descStartIdx, lastIdx);
        }

        // Example: at level 1 with tables="t1,t2", the name becomes four spaces plus
        // LogicalView(t1,t2) and the SQL becomes desc.
        return new VelnovelPlanNode(
                String.format("%s%s(%s)", getIndentStr(level), LOGICAL_VIEW, tables), desc);
    }

    private static String getIndentStr(int level) {
        // Level 2 gives eight spaces, level 0 an empty string.
        return StringUtils.repeat(INDENT_STR, level);
    }

    // level is not part of equality
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VelnovelPlanNode that = (VelnovelPlanNode) o;
        // Because the name carries the indent, equal operators at different depths still differ.
        return node.equals(that.node) && Objects.equals(desc, that.desc);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return Objects.hash(node, desc);
    }

}
