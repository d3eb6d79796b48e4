/*
 * Random-access InputStream over a file: seek to a position, cap the length with setLimit, then
 * read it as a stream that ends after the cap.
 */
package com.tencent.ysdk.shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a file from any position, up to a limit that setLimit sets.
 */
public class RafStream extends InputStream {
    final RandomAccessFile file;
    /**
     * There is no cap until setLimit is called. seek does not reset it, so each region read after
     * a seek needs its own setLimit.
     */
    private long left = Long.MAX_VALUE;

    public RafStream(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    /** Moves to pos. */
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    /** Lets read() return at most len more bytes, then -1. */
    public void setLimit(long len) {
        left = len;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // Never asks for more than left; for example, with left 10 and len 4096 it reads at most
        // 10 bytes. The int cast cannot overflow because the minimum is at most len.
        int n = file.read(b, off, (int) Math.min(len, left));
        if (n > 0) {
            left -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
