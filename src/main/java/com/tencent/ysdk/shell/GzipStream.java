/*
 * Wraps the stream of the unzipped patch and loops on reads and skips so that each call does all
 * it can. It also counts the bytes delivered, for PatchDataReader.getPosition.
 */
package com.tencent.ysdk.shell;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The unzipped patch. Unlike the stream it wraps, a read returns all the bytes asked for unless
 * the patch ends, and skip() skips them all, so that the copy loops can count on full reads.
 */
public class GzipStream extends InputStream {
    private final InputStream in;
    /** Bytes delivered so far. */
    long count;

    public GzipStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(b, off + done, len - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        count += done;
        // Gives -1 only when nothing was read and bytes were asked for; a short count means the
        // patch ended mid-read, and len 0 gives 0.
        return done == 0 && len > 0 ? -1 : done;
    }

    @Override
    public long skip(long n) throws IOException {
        long left = n;
        while (left > 0) {
            long skipped = in.skip(left);
            // The wrapped stream may skip nothing without being at its end, so one byte is read to
            // tell the two cases apart.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("patch ended " + left + " bytes short of a skip");
                }
                skipped = 1;
            }
            left -= skipped;
        }
        // count grows by n only once the whole skip has succeeded.
        count += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
