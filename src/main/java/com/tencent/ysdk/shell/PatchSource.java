/*
 * InputStream over the patch file that adds every byte read to currentOffset. When a report is
 * attached, it copies the file's length into that report on every read. totalSize is taken from
 * the file's length at construction; a missing file already fails in the FileInputStream
 * constructor.
 */
package com.tencent.ysdk.shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the patch file and counts what has been read. Closing it makes reads that follow fail,
 * which is how ApkPatchCallable.pause() stops a run.
 */
public class PatchSource extends InputStream {
    /** Total size of the patch file. */
    public long totalSize;
    /** Offset reached so far. */
    public long currentOffset;
    /** The report of the run reading this patch; set by ApkPatchCallable. */
    public PatchReport report;
    /** Offset reading began at. */
    public long startOffset;

    private final String path;
    private final InputStream in;

    public PatchSource(String path) throws FileNotFoundException {
        this.path = path;
        in = new FileInputStream(path);
        totalSize = new File(path).length();
    }

    /** Path of the patch file. */
    public String getPath() {
        return path;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Goes through the array read so that counting happens in one place. Masking with 0xff
        // keeps a 0xFF byte as 255 rather than the end-of-stream value -1.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // End of stream (-1) and empty reads leave the offset unchanged.
        if (n > 0) {
            currentOffset += n;
        }
        if (report != null) {
            report.patchSize = totalSize;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
