// Stand-in for the TPC-C kit's process_rt.sh: reads the per-transaction response times that
// runBenchmark.sh recorded in a result directory and prints, per transaction type, the count,
// average, 90th/95th/99th percentile and maximum in milliseconds.
package stubs.tpcc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class ProcessRt {
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            Configure.fail("usage: process_rt.sh <resultDir>");
        }
        Path dir = Paths.get(args[0]);
        if (!Files.isDirectory(dir)) {
            Configure.fail("not a result directory: " + dir);
        }
        Map<String, List<Double>> byType = new LinkedHashMap<>();
        for (Benchmark.Type t : Benchmark.Type.values()) {
            byType.put(t.label, new ArrayList<>());
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> p.toString().endsWith(".csv")).sorted().collect(java.util.stream.Collectors.toList());
        }
        for (Path f : files) {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String[] parts = line.split(",");
                if (parts.length < 3 || !byType.containsKey(parts[0])) {
                    continue; // header or a foreign line
                }
                byType.get(parts[0]).add(Double.parseDouble(parts[2]));
            }
        }
        System.out.println(String.format("%-12s %8s %10s %10s %10s %10s %10s", "Transaction", "Count",
            "Avg(ms)", "P90(ms)", "P95(ms)", "P99(ms)", "Max(ms)"));
        long total = 0;
        for (Map.Entry<String, List<Double>> e : byType.entrySet()) {
            double[] v = e.getValue().stream().mapToDouble(Double::doubleValue).toArray();
            Arrays.sort(v);
            total += v.length;
            if (v.length == 0) {
                System.out.println(String.format("%-12s %8d %10s %10s %10s %10s %10s", e.getKey(), 0,
                    "-", "-", "-", "-", "-"));
                continue;
            }
            System.out.println(String.format(Locale.ROOT, "%-12s %8d %10.3f %10.3f %10.3f %10.3f %10.3f", e.getKey(),
                v.length, Arrays.stream(v).average().orElse(0), percentile(v, 90), percentile(v, 95),
                percentile(v, 99), v[v.length - 1]));
        }
        System.out.println("Total transactions: " + total);
    }

    /** Nearest-rank percentile of sorted values. */
    static double percentile(double[] sorted, int p) {
        int rank = (int) Math.ceil(p / 100.0 * sorted.length);
        return sorted[Math.max(0, rank - 1)];
    }
}
