/*
 * Exercises the TPC-H model classes without a database. VelnovelPlanNode.parseLine turns plan text
 * into nodes, and buildTree turns those into a binary tree. markDiff then compares that tree place
 * by place with another and returns coloured nodes in pre-order. Hint maps and QueryWithHint are
 * checked for how hints merge and what they refuse, TpchTableDdl for the partition clause each
 * mode appends. TpchService.validateData is driven through a proxy Statement that answers row
 * counts from a map.
 */
package com.velnovel.benchmarkboot.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.velnovel.benchmarkboot.model.benchmark.QueryWithHint;
import com.velnovel.benchmarkboot.model.benchmark.TpchTableDdl;
import com.velnovel.benchmarkboot.model.benchmark.TpchTableInfo;
import com.velnovel.benchmarkboot.model.bo.ColoredVelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.CreateDbMode;
import com.velnovel.benchmarkboot.model.bo.TpchQueryHintMap;
import com.velnovel.benchmarkboot.model.bo.VelnovelPlanNode;
import com.velnovel.benchmarkboot.model.bo.VelnovelPlanTree;
import com.velnovel.benchmarkboot.model.dto.rsp.MultiLineMessageBuilder;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules the TPC-H jobs rest on: plan line parsing, plan trees and their colouring, query hints,
 * the table DDL per mode and the table-size check of validateDataset.
 */
class TpchRulesTest {

    /**
     * Each line is parsed on its own, so indentation alone carries the tree shape into buildTree.
     */
    private static List<VelnovelPlanNode> plan(String... lines) {
        return List.of(lines).stream().map(VelnovelPlanNode::parseLine).collect(Collectors.toList());
    }

    /**
     * In the expectations below, 0 marks a node equal to its counterpart and 1 a node that differs
     * or has none.
     */
    private static List<Integer> colors(List<ColoredVelnovelPlanNode> nodes) {
        return nodes.stream().map(ColoredVelnovelPlanNode::getColor).collect(Collectors.toList());
    }

    @Test
    void parseLineReadsLevelNodeAndDesc() {
        VelnovelPlanNode join = VelnovelPlanNode.parseLine(
            "     HashJoin(condition=\"a = b\", type=\"inner\", f(x))");
        // The line starts with five spaces: 5 / 2 gives level 2, and the node is re-indented to 2
        // * 4 = 8 spaces.
        assertEquals(2, join.getLevel(), "two spaces per level, rounded down");
        assertEquals("        HashJoin", join.getNode(), "re-indented with four spaces per level");
        assertEquals("condition=\"a = b\", type=\"inner\", f(x)", join.getDesc());

        // For a LogicalView only the tables value stays in the node name, and the sql value, inner
        // quotes kept, becomes the description.
        VelnovelPlanNode view = VelnovelPlanNode.parseLine(
            "  LogicalView(tables=\"lineitem\", sql=\"SELECT * FROM `lineitem` WHERE x = \"1\"\")");
        assertEquals("    LogicalView(lineitem)", view.getNode());
        assertEquals("SELECT * FROM `lineitem` WHERE x = \"1\"", view.getDesc());
        // Without a tables argument the name gets empty parentheses and the description is empty.
        VelnovelPlanNode bare = VelnovelPlanNode.parseLine("LogicalView(shardCount=8)");
        assertEquals("LogicalView()", bare.getNode());
        assertEquals("", bare.getDesc());

        // An empty line and a HitCache line both throw, the empty one with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VelnovelPlanNode.parseLine(""));
        assertThrows(RuntimeException.class, () -> VelnovelPlanNode.parseLine("HitCache:false"));
        // The input has an empty middle line and a trailing newline, yet parse yields only the two
        // plan nodes.
        assertEquals(2, VelnovelPlanNode.parse("Gather(concurrent=true)\n\n  Filter(x)\n").size());
    }

    @Test
    void markDiffColoursEachNodeByTheNodeAtTheSamePlace() {
        List<VelnovelPlanNode> base = plan("Project(a)", "  Join(x)", "    Scan(t1)", "    Scan(t2)",
            "  Scan(t3)");
        VelnovelPlanTree one = VelnovelPlanTree.buildTree(base);
        VelnovelPlanTree same = VelnovelPlanTree.buildTree(plan("Project(a)", "  Join(x)", "    Scan(t1)",
            "    Scan(t2)", "  Scan(t3)"));
        // Trees built from identical text compare equal, so equality rests on content rather than
        // identity.
        assertEquals(one, same);
        assertEquals(List.of(0, 0, 0, 0, 0), colors(one.markDiff(same)));
        // The returned nodes carry only the node name, re-indented by level, without the argument
        // text.
        assertEquals(List.of("Project", "    Join", "        Scan", "        Scan", "    Scan"),
            one.markDiff(same).stream().map(VelnovelPlanNode::getNode).collect(Collectors.toList()),
            "pre-order, as the plan was written");

        // Swapped children: Join's place holds Scan(t3) in the other tree.
        VelnovelPlanTree swapped = VelnovelPlanTree.buildTree(plan("Project(a)", "  Scan(t3)", "  Join(x)",
            "    Scan(t1)", "    Scan(t2)"));
        assertNotEquals(one, swapped);
        // Project matches. Join faces Scan(t3) and differs, its two children find nothing under
        // Scan(t3), and the second child Scan(t3) faces Join(x): 0, 1, 1, 1, 1.
        assertEquals(List.of(0, 1, 1, 1, 1), colors(one.markDiff(swapped)));

        // A deeper tree: nodes with no counterpart are different, the shared prefix stays the same.
        VelnovelPlanTree deeper = VelnovelPlanTree.buildTree(plan("Project(a)", "  Join(x)", "    Scan(t1)",
            "    Join(y)", "      Scan(t2)", "      Scan(t4)", "  Scan(t3)"));
        // Colours follow the receiver's pre-order. Project, Join(x) and Scan(t1) match, Join(y)
        // faces Scan(t2), its two children have no counterpart, and Scan(t3) matches: 0, 0, 0, 1,
        // 1, 1, 0.
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 0), colors(deeper.markDiff(one)));
        // From the shallower side only Scan(t2) differs, against Join(y), and the other tree's
        // extra depth adds no entries.
        assertEquals(List.of(0, 0, 0, 1, 0), colors(one.markDiff(deeper)));

        // Three children under one node are refused, and a jump of two levels fails with an index
        // error rather than a parse error.
        assertThrows(IllegalStateException.class, () -> VelnovelPlanTree.buildTree(
            plan("Union(a)", "  Scan(t1)", "  Scan(t2)", "  Scan(t3)")), "at most two children");
        assertThrows(IndexOutOfBoundsException.class, () -> VelnovelPlanTree.buildTree(
            plan("Project(a)", "    Scan(t1)")), "a level may not be skipped");
        // markDiff does not accept a null tree.
        assertThrows(NullPointerException.class, () -> one.markDiff(null));
    }

    @Test
    void queryHintsMergeTheBaseHintIntoLaterEntries() {
        // Array order matters: id 3 comes before the base entry with queryId 0, so it is not
        // merged. Ids 5 and 6 come after it and get the base hint, a space and their own hint.
        TpchQueryHintMap map = new TpchQueryHintMap(JSONArray.parseArray("[{\"queryId\":3,\"hint\":\"A=1\"},"
            + "{\"queryId\":0,\"hint\":\"B=2\"},{\"queryId\":5,\"hint\":\"C=3\"},{\"queryId\":6}]"), false);
        assertEquals("A=1", map.getHint(3), "an entry before the base hint keeps its own hint");
        assertEquals("B=2 C=3", map.getHint(5));
        assertEquals("B=2 ", map.getHint(6), "a missing hint is empty, merged with the base");
        assertEquals("B=2", map.getHint(9), "ids without an entry get the base hint");
        assertTrue(map.containsId(5));
        // The base id 0 and ids with no entry report false, so only listed non-base ids count.
        assertFalse(map.containsId(0) || map.containsId(9));
        // With the false flag, toJsonStr lists the three non-base entries and leaves out the base.
        assertEquals(3, JSONArray.parseArray(map.toJsonStr()).size());

        TpchQueryHintMap all = new TpchQueryHintMap(JSONArray.parseArray(
            "[{\"queryId\":0,\"hint\":\"B=2\"},{\"queryId\":22,\"hint\":\"C=3\"}]"), true);
        // With the true flag the list has 22 entries: the first holds the base hint alone, the
        // last the base merged with id 22's hint.
        JSONArray list = JSONArray.parseArray(all.toJsonStr());
        assertEquals(22, list.size());
        assertEquals("B=2", list.getJSONObject(0).getString("hint"));
        assertEquals("B=2 C=3", list.getJSONObject(21).getString("hint"));
        // A null array with the true flag gives an empty list, not base-only entries.
        assertEquals("[]", new TpchQueryHintMap(null, true).toJsonStr(), "no hints, no entries");

        // A slash, a star or a comment close inside a hint is refused when the map is built, not
        // when the hint is read.
        for (String bad : new String[] {"a/b", "a*b", "x */ drop"}) {
            assertThrows(IllegalArgumentException.class, () -> new TpchQueryHintMap(
                JSONArray.parseArray("[{\"queryId\":1,\"hint\":\"" + bad + "\"}]"), false), bad);
        }
    }

    @Test
    void queryWithHintPrefixesTheCmdExtraHint() {
        // A null or blank hint still yields the cmd_extra comment, with empty parentheses.
        assertEquals("/*+ TDDL: cmd_extra() */ select 1", new QueryWithHint("select 1", null).getSqlWithHint());
        assertEquals("/*+ TDDL: cmd_extra() */ select 1", new QueryWithHint("select 1", " ").getSqlWithHint());
        assertEquals("/*+ TDDL: cmd_extra(A=1 B=2) */ select 1",
            new QueryWithHint("select 1", "A=1 B=2").getSqlWithHint());
        // A hint containing a comment close is refused. Blank SQL is refused with
        // IllegalArgumentException, null SQL with NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> new QueryWithHint("select 1", "A=1 */ x"));
        assertThrows(IllegalArgumentException.class, () -> new QueryWithHint(" \n", "A=1"));
        assertThrows(NullPointerException.class, () -> new QueryWithHint(null, "A=1"));
    }

    @Test
    void tableDdlAddsThePartitionClauseOfTheMode() {
        // AUTO appends a key partition on l_orderkey with the given count after the table options.
        String auto = TpchTableDdl.LINEITEM_DDL.getCreateTableDdl(CreateDbMode.AUTO, 16);
        assertTrue(auto.endsWith("CHARSET=latin1 PARTITION BY KEY(`l_orderkey`) PARTITIONS 16"), auto);
        String drds = TpchTableDdl.ORDERS_DDL.getCreateTableDdl(CreateDbMode.DRDS, 32);
        // For DRDS the database partition count stays 8 while the table partition count follows
        // the given 32.
        assertTrue(drds.endsWith("dbpartition by RIGHT_SHIFT(`o_orderkey`,6) dbpartitions 8 "
            + "tbpartition by RIGHT_SHIFT(`o_orderkey`,6) tbpartitions 32"), drds);
        for (CreateDbMode mode : new CreateDbMode[] {CreateDbMode.AUTO, CreateDbMode.DRDS}) {
            // nation ends with broadcast in both partitioned modes, whatever count is passed.
            assertTrue(TpchTableDdl.NATION_DDL.getCreateTableDdl(mode, 8).endsWith(" broadcast "));
        }
        assertEquals(8, TpchTableDdl.DDL_LIST.size());
        // A count of 7 is refused for AUTO, MYSQL mode is unsupported here, and a null mode throws
        // NullPointerException.
        assertThrows(IllegalArgumentException.class,
            () -> TpchTableDdl.PART_DDL.getCreateTableDdl(CreateDbMode.AUTO, 7));
        assertThrows(UnsupportedOperationException.class,
            () -> TpchTableDdl.PART_DDL.getCreateTableDdl(CreateDbMode.MYSQL, 8));
        assertThrows(NullPointerException.class, () -> TpchTableDdl.PART_DDL.getCreateTableDdl(null, 8));
    }

    /** A statement whose SELECT COUNT(*) FROM `t` answers the count given for t. */
    private static Statement counts(Map<String, Integer> rows) {
        // Picks the table name out of the backquoted identifier after FROM in the query text.
        Pattern table = Pattern.compile("FROM `(\\w+)`");
        return (Statement) Proxy.newProxyInstance(TpchRulesTest.class.getClassLoader(), new Class<?>[] {Statement.class},
            (proxy, method, args) -> {
                // Any other Statement call answers null.
                if (!method.getName().equals("executeQuery")) {
                    return null;
                }
                Matcher m = table.matcher((String) args[0]);
                assertTrue(m.find(), (String) args[0]);
                // A table missing from the map yields null here, and unboxing it into int throws.
                int count = rows.get(m.group(1));
                return Proxy.newProxyInstance(TpchRulesTest.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                    (p, rsMethod, a) -> switch (rsMethod.getName()) {
                        case "next" -> true;
                        case "getInt" -> count;
                        case "getLong" -> (long) count;
                        default -> null;
                    });
            });
    }

    /**
     * Prefixes OK or FAIL to the collected message, so each assertion can match result and text in
     * one string.
     */
    private static String check(Map<String, Integer> rows) throws Exception {
        MultiLineMessageBuilder msg = new MultiLineMessageBuilder();
        // The service gets null for both constructor arguments, so all row counts come from the
        // proxy Statement.
        boolean ok = new TpchService(null, null).validateData(counts(rows), msg);
        return (ok ? "OK " : "FAIL ") + msg.build();
    }

    @Test
    void tableSizesFollowTheScaleFactorOfSupplier() throws Exception {
        // Counts for scale factor 2: supplier 20000 is 2 * 10000. The map is a HashMap so put can
        // change single tables between checks, which a Map.of map would reject.
        Map<String, Integer> sf2 = new HashMap<>(Map.of("nation", 25, "region", 5, "supplier", 20000,
            "customer", 300000, "part", 400000, "partsupp", 1600000, "orders", 3000000, "lineitem", 12000000));
        assertTrue(check(sf2).startsWith("OK "), check(sf2));
        sf2.put("lineitem", 12000000 + 12000);
        // 0.1% of 12000000 is 12000, so 12012000 is still accepted.
        assertTrue(check(sf2).startsWith("OK "), "lineitem may be off by 0.1%");
        sf2.put("lineitem", 12000000 - 12001);
        // 11987999 is 12001 below, past the margin. The tables checked before lineitem still
        // appear as OK lines in the failing message.
        assertTrue(check(sf2).contains("FAIL Table [nation] checked OK"), check(sf2));
        assertTrue(check(sf2).contains("[lineitem] size is incorrect, expected about 12000000"), check(sf2));
        sf2.put("lineitem", 12000000);
        sf2.put("orders", 3000001);
        // orders has no margin: one row over already fails.
        assertTrue(check(sf2).contains("[orders] size is incorrect, expected 3000000, but got 3000001"));
        assertFalse(check(sf2).contains("[lineitem]"), "checking stops at the first failing table");
        sf2.put("supplier", 25000);
        // 25000 is not 10000 times a whole number, and supplier is reported first, before nation.
        assertTrue(check(sf2).startsWith("FAIL Table [supplier] size is incorrect, expected 10000 * scaleFactor"));
        sf2.put("supplier", 0);
        assertTrue(check(sf2).startsWith("FAIL Table [supplier]"), "an empty supplier table fails");
        // 6000000 rows per scale factor times 1000 is 6000000000, past int range, hence the long.
        // At scale factor 2 the same rate gives the 12000000 used above.
        assertEquals(6_000_000_000L, TpchTableInfo.LINEITEM.getSize(1000));
    }
}
