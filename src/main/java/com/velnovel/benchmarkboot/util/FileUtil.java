package com.velnovel.benchmarkboot.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;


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
        long bytes = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                bytes += file.isDirectory() ? (long) (getDirectorySize(file) * 1024 * 1024 * 1024) : file.length();
            }
        }
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }
}
