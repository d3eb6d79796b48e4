/*
 * Small helpers for deleting, presizing and renaming files by path.
 */
package com.tencent.ysdk.shell;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
    /** Deletes the file, if it is there. */
    public static void delete(String path) {
        new File(path).delete();
    }

    /** Makes the file size bytes long, keeping what it holds. */
    public static void createFile(String path, long size) throws IOException {
        // Mode "rw" creates the file when it is missing; setLength then grows or cuts it to size.
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(size);
        }
    }

    /** Renames from to to, replacing to. */
    public static boolean rename(String from, String to) {
        // Returns false when the rename does not happen, so callers must check the result.
        return new File(from).renameTo(new File(to));
    }
}
