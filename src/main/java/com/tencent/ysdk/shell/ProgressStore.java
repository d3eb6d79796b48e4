/*
 * Saves a PatchProgress as a java.util.Properties file named after the new APK plus .progress, so
 * a run that reuses the new APK path finds the last saved state. save writes the two paths as text
 * and the ten numbers as v0 to v9, and load reads them back in the same order, so the two sides
 * must stay in step. Failures are logged and returned as false or null instead of being thrown.
 */
package com.tencent.ysdk.shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps each task's PatchProgress in a small file beside its new APK, so that a later process
 * finds it.
 */
public class ProgressStore {

    private static File fileOf(String newApk) {
        return new File(newApk + ".progress");
    }

    /** Saves the progress; false when it cannot be written. */
    public boolean save(PatchProgress p) {
        Properties props = new Properties();
        props.setProperty("oldApk", p.oldApkPath);
        props.setProperty("patch", p.patchPath);
        // The position in this array fixes each value's key; for example, v2 is the stage and v4
        // the file position. Widening to long lets the int counters and the long position share
        // one array.
        long[] values = {p.algorithm, p.status, p.stage, p.successEntryCount, p.successFilePosition,
                p.hasReadLength, p.totalDiffInfoSize, p.totalCompressInfoSize, p.assembledCount, p.deflatedCount};
        for (int i = 0; i < values.length; i++) {
            props.setProperty("v" + i, Long.toString(values[i]));
        }
        // Overwrites any earlier save for the same new APK.
        try (OutputStream out = new FileOutputStream(fileOf(p.newApkPath))) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            PatchLog.e("ProgressStore", "save failed: " + PatchLog.getStackTraceString(e));
            return false;
        }
    }

    /** The task's saved progress, or null when there is none. */
    public PatchProgress load(PatchTask task) {
        File file = fileOf(task.newApkPath);
        if (!file.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            long[] v = new long[10];
            // A missing key makes parseLong get null, which throws NumberFormatException. The
            // RuntimeException catch turns that into null, the same as for an unreadable file.
            for (int i = 0; i < v.length; i++) {
                v[i] = Long.parseLong(props.getProperty("v" + i));
            }
            // The new APK path comes from the task, not the file, and the int fields are narrowed
            // back from long.
            PatchProgress p = new PatchProgress(props.getProperty("oldApk"), props.getProperty("patch"), task.newApkPath, (int) v[0]);
            p.status = (int) v[1];
            p.stage = (int) v[2];
            p.successEntryCount = (int) v[3];
            p.successFilePosition = v[4];
            p.hasReadLength = (int) v[5];
            p.totalDiffInfoSize = (int) v[6];
            p.totalCompressInfoSize = (int) v[7];
            p.assembledCount = (int) v[8];
            p.deflatedCount = (int) v[9];
            return p;
        } catch (IOException | RuntimeException e) {
            PatchLog.e("ProgressStore", "load failed: " + PatchLog.getStackTraceString(e));
            return null;
        }
    }

    /** Forgets the task's progress. */
    public void remove(PatchTask task) {
        // Passes the progress file's path to FileUtils.delete, after which load finds no file and
        // returns null.
        FileUtils.delete(fileOf(task.newApkPath).getPath());
    }
}
