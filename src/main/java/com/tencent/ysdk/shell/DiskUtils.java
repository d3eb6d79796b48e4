/*
 * Reports the usable space on the volume that holds a file path's parent directory.
 */
package com.tencent.ysdk.shell;

import java.io.File;

public class DiskUtils {
    /** Free bytes where the file at path would be written. */
    public static long getFreeSpace(String path) {
        return new File(path).getAbsoluteFile().getParentFile().getUsableSpace();
    }
}
