/*
 * Copies one old APK entry's data into the old-entries file in uncompressed form, so that bspatch
 * works on raw bytes. It reads the stored bytes through the shared old APK handle in IoPool. When
 * the method is 8 it raw-inflates them, then writes exactly uncompressedSize bytes at dstOffset.
 * Any error goes through fail with code -46, which keeps the executor from counting the task.
 */
package com.tencent.ysdk.shell;

import java.io.RandomAccessFile;
import java.util.zip.Inflater;

/**
 * Inflates one old entry into the old-entries file, at dstOffset. Fails with -46.
 */
public class BsdiffTask extends EntryTask {
    private final int oldOffset;
    private final int dstOffset;
    private final int method;
    private final int compressedSize;
    private final int uncompressedSize;

    public BsdiffTask(int oldOffset, int dstOffset, int method, int compressedSize, int uncompressedSize) {
        this.oldOffset = oldOffset;
        this.dstOffset = dstOffset;
        this.method = method;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
    }

    @Override
    public void run() {
        try {
            byte[] data = new byte[compressedSize];
            RandomAccessFile oldApk = ioPool.oldApk();
            oldApk.seek(oldOffset);
            oldApk.readFully(data);
            // Inflater(true) expects raw deflate data with no zlib header or checksum, which is
            // how ZIP entries store it.
            if (method == 8) {
                Inflater inflater = new Inflater(true);
                inflater.setInput(data);
                byte[] raw = new byte[uncompressedSize];
                int n = 0;
                // The loop ends when the buffer is full, the stream ends or all input is used; a
                // short count is caught just below.
                while (n < raw.length && !inflater.finished() && !inflater.needsInput()) {
                    n += inflater.inflate(raw, n, raw.length - n);
                }
                inflater.end();
                if (n != uncompressedSize) {
                    fail(-46, "inflate gave " + n + " of " + uncompressedSize + " bytes at old offset " + oldOffset);
                    return;
                }
                data = raw;
            }
            RandomAccessFile oldEntries = ioPool.oldEntries();
            oldEntries.seek(dstOffset);
            // For method 0, data holds the stored bytes as read, and only the first
            // uncompressedSize of them are written.
            oldEntries.write(data, 0, uncompressedSize);
        } catch (Throwable e) {
            fail(-46, "BsdiffTask failed at old offset " + oldOffset + ": " + PatchLog.getStackTraceString(e));
        }
    }

    @Override
    void finished(int count) {
        listener.onAssembleProgress(count);
    }
}
