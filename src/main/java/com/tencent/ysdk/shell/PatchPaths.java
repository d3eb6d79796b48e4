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
    public String a() {
        return newApk + ".merging";
    }

    /** The new-entries file that bspatch writes. */
    public String b() {
        return newApk + ".newentries";
    }

    /** The installed APK. */
    public String c() {
        return oldApk;
    }

    /** The old-entries file: the old entries' data, inflated one after another. */
    public String d() {
        return newApk + ".oldentries";
    }
}
