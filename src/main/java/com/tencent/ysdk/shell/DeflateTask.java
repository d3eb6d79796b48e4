/*
 * Turns one record's uncompressed bytes from the new-entries file back into the exact stored form
 * for the new APK. The CRC is checked on the raw bytes before compression, and the output size is
 * checked afterwards. A wrong bspatch result and a deflate that does not come out at the expected
 * size therefore both stop the task. Files come from the shared IoPool, and every failure goes
 * through fail, so the executor does not count the task.
 */
package com.tencent.ysdk.shell;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Takes one compress record's bytes from the new-entries file, checks their CRC (-50), deflates
 * them as the record says, checks the size (-51) and writes them into the merging file at the
 * entry's offset. Other failures give -52.
 */
public class DeflateTask extends EntryTask {
    private final PatchPaths paths;
    private final int srcOffset;
    private final int offset;
    private final int level;
    private final int uncompressedSize;
    private final int compressedSize;
    private final int crc;
    private final int method;

    public DeflateTask(PatchPaths paths, int srcOffset, int offset, int level, int uncompressedSize,
                       int compressedSize, int crc, int method) {
        this.paths = paths;
        this.srcOffset = srcOffset;
        this.offset = offset;
        this.level = level;
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
        this.crc = crc;
        this.method = method;
    }

    @Override
    public void run() {
        try {
            byte[] data = new byte[uncompressedSize];
            RandomAccessFile newEntries = ioPool.newEntries();
            newEntries.seek(srcOffset);
            newEntries.readFully(data);
            CRC32 check = new CRC32();
            check.update(data);
            // The cast compares the low 32 bits of the computed CRC with the signed int the record
            // holds.
            if ((int) check.getValue() != crc) {
                fail(-50, "crc mismatch at " + srcOffset + " of " + paths.getNewEntryFilePath());
                return;
            }
            if (method == 8) {
                // Deflater(level, true) makes raw deflate without a zlib header, as ZIP entries
                // store it; the record's level is used so that the output can match
                // compressedSize.
                Deflater deflater = new Deflater(level, true);
                deflater.setInput(data);
                deflater.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream(compressedSize);
                byte[] buf = new byte[8192];
                // After finish(), deflate is called until all input is compressed and flushed.
                while (!deflater.finished()) {
                    out.write(buf, 0, deflater.deflate(buf));
                }
                deflater.end();
                data = out.toByteArray();
            }
            // For method 0 this compares the raw length with compressedSize, which must then equal
            // uncompressedSize.
            if (data.length != compressedSize) {
                fail(-51, "deflated size " + data.length + " is not " + compressedSize + " at " + offset);
                return;
            }
            RandomAccessFile merging = ioPool.merging();
            merging.seek(offset);
            merging.write(data);
        } catch (Throwable e) {
            fail(-52, "DeflateTask failed at " + srcOffset + " of " + paths.getNewEntryFilePath() + ": "
                    + PatchLog.getStackTraceString(e));
        }
    }

    @Override
    void finished(int count) {
        listener.onDeflateProgress(count);
    }
}
