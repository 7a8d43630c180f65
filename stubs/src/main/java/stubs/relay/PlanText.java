/*
 * Part of the stand-in for the target database's front end: its text EXPLAIN.
 *
 * The target database answers EXPLAIN with one text line per operator, two spaces of indent per
 * level, `Name(desc)` per line and `LogicalView(tables="t", sql="...")` per table access. This
 * class reads MariaDB's real plan rows and writes them in that form: each SELECT of the plan
 * becomes a left-deep join chain over its table rows, SELECTs are tied together by Apply nodes
 * (left: the SELECT named in the node, right: the SELECTs after it), so there is a single root and no node has more than two children. Row estimates are left out,
 * so the same plan gives the same text, while access type, key and join method are kept, so a
 * different plan gives different text.
 */
package stubs.relay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlanText {

    private PlanText() {
    }

    /** One row of MariaDB's tabular EXPLAIN. */
    private record Row(String id, String selectType, String table, String type, String key,
                       String ref, String extra) {
    }

    private static final class Node {
        final String name;
        final String desc;
        final Node left;
        final Node right;

        Node(String name, String desc, Node left, Node right) {
            this.name = name;
            this.desc = desc;
            this.left = left;
            this.right = right;
        }
    }

    /** Runs the given EXPLAIN statement and returns the plan lines, root first. */
    static List<String> explain(Connection conn, String explainSql) throws SQLException {
        Map<String, List<Row>> selects = new LinkedHashMap<>();
        try (Statement st = conn.createStatement()) {
            if (!st.execute(explainSql)) {
                throw new SQLException("no plan rows");
            }
            ResultSet rs = st.getResultSet();
            int unionResults = 0;
            while (rs.next()) {
                Row row = new Row(rs.getString("id"), rs.getString("select_type"), rs.getString("table"),
                        rs.getString("type"), rs.getString("key"), rs.getString("ref"), rs.getString("Extra"));
                String group = row.id() != null ? row.id() : "union-" + (++unionResults);
                selects.computeIfAbsent(group, k -> new ArrayList<>()).add(row);
            }
        }
        if (selects.isEmpty()) {
            throw new SQLException("empty plan");
        }
        List<Node> trees = new ArrayList<>();
        for (List<Row> rows : selects.values()) {
            trees.add(selectTree(rows));
        }
        Node root = trees.get(trees.size() - 1);
        List<List<Row>> groups = new ArrayList<>(selects.values());
        for (int i = trees.size() - 2; i >= 0; i--) {
            Row first = groups.get(i).get(0);
            root = new Node("Apply", "id=" + first.id() + ", select_type=" + first.selectType(), trees.get(i), root);
        }
        List<String> lines = new ArrayList<>();
        write(root, 0, lines);
        return lines;
    }

    private static Node selectTree(List<Row> rows) {
        Node tree = view(rows.get(0));
        for (Row row : rows.subList(1, rows.size())) {
            tree = new Node(joinName(row), "type=\"inner\", access=" + row.type() + ", key=" + row.key()
                    + ", ref=" + row.ref() + extraDesc(row), tree, view(row));
        }
        String extra = rows.get(0).extra() == null ? "" : rows.get(0).extra();
        if (extra.contains("Using temporary")) {
            tree = new Node("TempTable", "select_type=" + rows.get(0).selectType(), tree, null);
        }
        if (extra.contains("Using filesort")) {
            tree = new Node("MemSort", "select_type=" + rows.get(0).selectType(), tree, null);
        }
        return tree;
    }

    private static Node view(Row row) {
        String table = clean(row.table() == null ? "" : row.table()).replace('"', '\'');
        StringBuilder sql = new StringBuilder("SELECT * FROM `").append(table).append("` ACCESS ")
                .append(row.type());
        if (row.key() != null) {
            sql.append(" KEY ").append(row.key());
        }
        if (row.ref() != null) {
            sql.append(" REF ").append(row.ref());
        }
        if (row.extra() != null && !row.extra().isEmpty()) {
            sql.append(" EXTRA ").append(row.extra());
        }
        return new Node("LogicalView", "tables=\"" + table + "\", sql=\"" + clean(sql.toString()) + "\"", null, null);
    }

    private static String joinName(Row row) {
        String extra = row.extra() == null ? "" : row.extra();
        if (extra.contains("BNLH") || extra.contains("BKAH")) {
            return "HashJoin";
        }
        if (extra.contains("BKA")) {
            return "BKAJoin";
        }
        if (extra.contains("BNL")) {
            return "BlockNestedLoopJoin";
        }
        if ("eq_ref".equals(row.type()) || "ref".equals(row.type()) || "ref_or_null".equals(row.type())) {
            return "IndexNestedLoopJoin";
        }
        return "NestedLoopJoin";
    }

    private static String extraDesc(Row row) {
        return row.extra() == null || row.extra().isEmpty() ? "" : ", extra=\"" + row.extra() + "\"";
    }

    private static String clean(String s) {
        return s.replace('\n', ' ').replace('\r', ' ');
    }

    /** Pre-order, two spaces per level: the order in which the plan tree reader attaches nodes. */
    private static void write(Node node, int level, List<String> lines) {
        lines.add("  ".repeat(level) + node.name + "(" + clean(node.desc) + ")");
        if (node.left != null) {
            write(node.left, level + 1, lines);
        }
        if (node.right != null) {
            write(node.right, level + 1, lines);
        }
    }
}
