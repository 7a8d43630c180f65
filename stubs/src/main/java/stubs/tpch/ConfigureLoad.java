/*
 * Stand-in for the TPC-H kit's configure_load.sh: records the loader's parallelism in
 * TPCH_HOME/tpch-data/load.conf, where LoadTpch reads it.
 */
package stubs.tpch;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigureLoad {
    static final String CONF = "tpch-data/load.conf";

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: configure_load.sh <parallelism>");
            System.exit(2);
        }
        int parallelism = Integer.parseInt(args[0].trim());
        if (parallelism < 0) {
            System.err.println("parallelism must be >= 0");
            System.exit(2);
        }
        Path conf = TpchConn.home().resolve(CONF);
        Files.writeString(conf, "parallelism=" + parallelism + "\n");
        System.out.println("Load parallelism set to " + parallelism
            + (parallelism == 0 ? " (0: one thread per CPU, at least 2)" : ""));
    }

    /** The recorded parallelism, where 0 or no record means one thread per CPU, at least 2. */
    static int read() throws Exception {
        Path conf = TpchConn.home().resolve(CONF);
        int parallelism = 0;
        if (Files.exists(conf)) {
            for (String line : Files.readAllLines(conf)) {
                if (line.startsWith("parallelism=")) {
                    parallelism = Integer.parseInt(line.substring("parallelism=".length()).trim());
                }
            }
        }
        return parallelism > 0 ? parallelism : Math.max(2, Runtime.getRuntime().availableProcessors());
    }
}
