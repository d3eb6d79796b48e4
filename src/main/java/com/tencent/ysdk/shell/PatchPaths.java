/*
 * Builds the names of one run's temporary files by adding fixed suffixes to the new APK's path, so
 * they sit in its folder. A later run with the same new APK path finds the same files, and the old
 * APK path passes through unchanged.
 */
package com.tencent.ysdk.shell;

/**
 * The working files of one patch, all beside the new APK.
 */
public class PatchPaths {
    private final String oldApk;
    private final String newApk;

    public PatchPaths(String oldApk, String newApk) {
        this.oldApk = oldApk;
        this.newApk = newApk;
    }

    /** The new APK while it is being merged; renamed to the new APK at the end. */
    public String getMergingApkPath() {
        // For example, new.apk gives new.apk.merging.
        return newApk + ".merging";
    }

    /** The new-entries file that bspatch writes. */
    public String getNewEntryFilePath() {
        return newApk + ".newentries";
    }

    /** The installed APK. */
    public String getOldApkPath() {
        return oldApk;
    }

    /** The old-entries file: the old entries' data, inflated one after another. */
    public String getOldEntryFilePath() {
        return newApk + ".oldentries";
    }
}
