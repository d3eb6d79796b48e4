/*
 * Rebuilds the new-entries file from the old-entries file and a stream of control blocks. After an
 * 8-byte new size, each block is three ints (diff length, extra length, old skip). The diff bytes
 * are added to the old bytes, and the extra bytes are then copied as they are. After every block
 * the new position, diff bytes read and old position are reported, so that a run can resume from
 * them. Compress records whose end has been passed are reported through entryEnds.
 */
package com.tencent.ysdk.shell;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Applies the patch's diff to the old-entries file, making the new-entries file. It reads exactly
 * the diff's bytes from the stream.
 */
public class Bspatch {
    private volatile boolean stopped;

    /**
     * entryEnds holds where each compress record ends in the new-entries file. With bspatch state
     * saved at stage 1, it goes on from there, keeping what the new-entries file holds.
     */
    public void patch(String oldFile, String newFile, InputStream diffStream, int[] entryEnds,
                      BspatchListener listener, PatchProgress progress) throws IOException {
        DataInputStream diff = new DataInputStream(diffStream);
        long newSize = diff.readLong();
        int diffRead = 8;
        int newPos = 0;
        int oldPos = 0;
        // The stream sits 8 bytes in, at the first block, so the saved diff count less 8 is
        // skipped to reach the next unfinished block.
        if (progress.stage == 1 && progress.hasReadLength > 0) {
            diff.skipBytes(progress.totalDiffInfoSize - 8);
            diffRead = progress.totalDiffInfoSize;
            newPos = progress.hasReadLength;
            oldPos = progress.totalCompressInfoSize;
        }
        byte[] diffBuf = new byte[8192];
        byte[] oldBuf = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(oldFile, "r");
             RandomAccessFile out = new RandomAccessFile(newFile, "rw")) {
            // Sizes the output up front; on resume this keeps the bytes made before newPos.
            out.setLength(newSize);
            out.seek(newPos);
            // Reports records that earlier work already finished, before any new block is read.
            int done = reportEntries(entryEnds, 0, newPos, listener);
            while (newPos < newSize && !stopped) {
                int diffLength = diff.readInt();
                int extraLength = diff.readInt();
                int oldSkip = diff.readInt();
                in.seek(oldPos);
                for (int left = diffLength; left > 0; ) {
                    int n = Math.min(left, diffBuf.length);
                    diff.readFully(diffBuf, 0, n);
                    in.readFully(oldBuf, 0, n);
                    for (int i = 0; i < n; i++) {
                        // Byte addition wraps modulo 256, e.g. old 0xF0 plus diff 0x20 gives 0x10.
                        diffBuf[i] += oldBuf[i];
                    }
                    out.write(diffBuf, 0, n);
                    left -= n;
                }
                for (int left = extraLength; left > 0; ) {
                    int n = Math.min(left, diffBuf.length);
                    diff.readFully(diffBuf, 0, n);
                    out.write(diffBuf, 0, n);
                    left -= n;
                }
                // Example: a block with diffLength 100, extraLength 20 and oldSkip -30 adds 132 to
                // diffRead, 120 to newPos and 70 to oldPos. oldSkip is signed, so it can move back
                // in the old file.
                diffRead += 12 + diffLength + extraLength;
                newPos += diffLength + extraLength;
                oldPos += diffLength + oldSkip;
                done = reportEntries(entryEnds, done, newPos, listener);
                listener.onProgress(newPos, (int) newSize, diffRead, oldPos);
            }
        }
    }

    /** Reports the records from done on that end at or before newPos; returns how many are done. */
    private static int reportEntries(int[] entryEnds, int done, int newPos, BspatchListener listener) {
        // Example: entryEnds {100, 250, 400}, done 0 and newPos 300 give next 2; only index 1 is
        // reported, meaning records 0 and 1 are complete.
        int next = done;
        while (next < entryEnds.length && entryEnds[next] <= newPos) {
            next++;
        }
        if (next > done) {
            listener.onEntryPatched(next - 1);
        }
        return next;
    }

    /** Stops after the current control block. */
    public void stop() {
        // The flag is volatile, so a stop from another thread is seen by the loop, which checks it
        // only between blocks.
        stopped = true;
    }
}
