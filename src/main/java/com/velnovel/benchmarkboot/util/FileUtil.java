/*
 * Static helpers that write a line followed by the platform line separator and sum the sizes of
 * the files under a directory.
 */
package com.velnovel.benchmarkboot.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileUtil {

    private FileUtil() {}

    public static void writeLine(BufferedWriter writer, String line) throws IOException {
        writer.write(line);
        writer.newLine();
    }

    /**
     * Size of all files under the directory in GB.
     */
    public static double getDirectorySize(File dir) {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Only regular files are counted, not the entries for directories. A file that
            // disappears during the walk reports length 0.
            long bytes = paths.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
            return bytes / (1024.0 * 1024.0 * 1024.0);
        } catch (IOException e) {
            // The walk's IOException is rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
