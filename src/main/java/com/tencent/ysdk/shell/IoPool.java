/*
 * Holds one RandomAccessFile per file for the entry tasks; all but the old APK are opened lazily
 * under the pool's lock. Each handle is shared, so a task's seek and its read or write move one
 * file pointer, and the one-worker InflateExecutor runs tasks one at a time. Closing a group sets
 * its fields to null. A later getter then reopens the old-entries, new-entries or merging file,
 * but oldApk() returns null.
 */
package com.tencent.ysdk.shell;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The files that the entry tasks share. The old APK is opened at once; the others when a task
 * first needs them, since bspatch makes the new-entries file later.
 */
public class IoPool {
    private final PatchPaths paths;
    private RandomAccessFile oldApk;
    private RandomAccessFile oldEntries;
    private RandomAccessFile newEntries;
    private RandomAccessFile merging;

    public IoPool(PatchPaths paths) throws FileNotFoundException {
        this.paths = paths;
        oldApk = new RandomAccessFile(paths.getOldApkPath(), "r");
    }

    synchronized RandomAccessFile oldApk() {
        return oldApk;
    }

    synchronized RandomAccessFile oldEntries() throws FileNotFoundException {
        if (oldEntries == null) {
            // Mode "rw" creates the file if it is missing.
            oldEntries = new RandomAccessFile(paths.getOldEntryFilePath(), "rw");
        }
        return oldEntries;
    }

    synchronized RandomAccessFile newEntries() throws FileNotFoundException {
        if (newEntries == null) {
            // Opened read-only, so the new-entries file must exist by the time a task first asks
            // for it.
            newEntries = new RandomAccessFile(paths.getNewEntryFilePath(), "r");
        }
        return newEntries;
    }

    synchronized RandomAccessFile merging() throws FileNotFoundException {
        if (merging == null) {
            merging = new RandomAccessFile(paths.getMergingApkPath(), "rw");
        }
        return merging;
    }

    /** Closes what assembly used. */
    public synchronized void closeAssembleFiles() {
        close(oldApk);
        close(oldEntries);
        oldApk = oldEntries = null;
    }

    /** Closes what deflate used. */
    public synchronized void closeDeflateFiles() {
        close(newEntries);
        close(merging);
        newEntries = merging = null;
    }

    /** Closes all. */
    public void closeAll() {
        closeAssembleFiles();
        closeDeflateFiles();
    }

    private static void close(Closeable file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            // A failed close is printed and otherwise ignored, so the other files are still
            // closed.
            e.printStackTrace();
        }
    }
}
