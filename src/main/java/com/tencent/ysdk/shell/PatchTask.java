/*
 * Carries one job's inputs: the two paths, the already opened patch source, the report key and the
 * expected algorithm. The tests give each run a distinct id and key.
 */
package com.tencent.ysdk.shell;

/**
 * One patch job, as the caller describes it to ApkPatchCallable.
 */
public class PatchTask {
    /** Task id, used in log tags. */
    public String id;
    /** Path of the installed (old) APK. */
    public String oldApkPath;
    /** Path the new APK is written to. */
    public String newApkPath;
    /** The downloaded patch. */
    public PatchSource patchInputStream;
    /** Key of the PatchReport that collects this run's figures. */
    public String reportKey;
    /** Algorithm the caller expects: 32 full-file, 64 or 128 bsdiff. */
    public int algorithm;

    /**
     * Stores the arguments unchecked. The new APK path also decides where ProgressStore and
     * PatchPaths put their files.
     */
    public PatchTask(String id, String oldApk, String newApk, PatchSource patch, String reportKey, int algorithm) {
        this.id = id;
        oldApkPath = oldApk;
        newApkPath = newApk;
        patchInputStream = patch;
        this.reportKey = reportKey;
        this.algorithm = algorithm;
    }
}
