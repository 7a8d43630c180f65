// Stand-in for the TPC-C kit's configure_load.sh / configure_run.sh: records the load or run
// settings given on the command line in the props file, for runDatabaseBuild.sh and
// runBenchmark.sh to read.
package stubs.tpcc;

public final class Configure {
    private static final String[] LOAD_KEYS = {"warehouses", "loadWorkers", "dbMode", "partitions",
        "startWarehouse", "endWarehouse"};
    private static final String[] RUN_KEYS = {"warehouses", "terminals", "runMins", "newOrderRemotePercent",
        "paymentRemotePercent", "runId", "useStoredProcedure"};

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !("load".equals(args[0]) || "run".equals(args[0]))) {
            fail("usage: Configure load|run <conf> ...");
        }
        boolean load = "load".equals(args[0]);
        if (load && (args.length < 6 || args.length > 8)) {
            fail("usage: configure_load.sh <conf> <warehouses> <loadWorkers> <MYSQL|AUTO|DRDS> <partitions>"
                + " [startWarehouse [endWarehouse]]");
        }
        if (!load && args.length != 9) {
            fail("usage: configure_run.sh <conf> <warehouses> <terminals> <runMins> <newOrderRemote%>"
                + " <paymentRemote%> <runId|-1> <useStoredProcedure 1|0>");
        }
        Props props = new Props(args[1]);
        if (load) {
            int warehouses = positive(args[2], "warehouses");
            positive(args[3], "loadWorkers");
            String mode = args[4].toUpperCase();
            if (!mode.equals("MYSQL") && !mode.equals("AUTO") && !mode.equals("DRDS")) {
                fail("unknown mode: " + args[4]);
            }
            int partitions = Integer.parseInt(args[5]);
            int start = args.length > 6 ? positive(args[6], "startWarehouse") : 1;
            int end = args.length > 7 ? positive(args[7], "endWarehouse") : warehouses;
            if (start > end || end > warehouses) {
                fail("bad warehouse range " + start + ".." + end + " for " + warehouses + " warehouses");
            }
            props.set("warehouses", warehouses);
            props.set("loadWorkers", args[3]);
            props.set("dbMode", mode);
            props.set("partitions", partitions);
            props.set("startWarehouse", start);
            props.set("endWarehouse", end);
        } else {
            props.set("warehouses", positive(args[2], "warehouses"));
            props.set("terminals", positive(args[3], "terminals"));
            props.set("runMins", positive(args[4], "runMins"));
            props.set("newOrderRemotePercent", percent(args[5]));
            props.set("paymentRemotePercent", percent(args[6]));
            int runId = Integer.parseInt(args[7]);
            props.set("runId", runId);
            props.set("useStoredProcedure", "1".equals(args[8]) ? 1 : 0);
            if (runId >= 0) {
                props.set("resultDirectory", "my_result_" + runId);
            } else {
                props.unset("resultDirectory");
            }
        }
        props.save();
        System.out.println("Recorded in " + args[1] + ": " + props.snapshot(load ? LOAD_KEYS : RUN_KEYS));
    }

    private static int positive(String s, String name) {
        int v = Integer.parseInt(s);
        if (v < 1) {
            fail(name + " must be at least 1: " + s);
        }
        return v;
    }

    private static int percent(String s) {
        int v = Integer.parseInt(s);
        if (v < 0 || v > 100) {
            fail("percentage out of 0..100: " + s);
        }
        return v;
    }

    static void fail(String msg) {
        System.err.println(msg);
        System.exit(1);
    }
}
