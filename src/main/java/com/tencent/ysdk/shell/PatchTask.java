package com.tencent.ysdk.shell;

/**
 * One patch job, as the caller describes it to ApkPatchCallable.
 */
public class PatchTask {
    /** Task id, used in log tags. */
    public String a;
    /** Path of the installed (old) APK. */
    public String b;
    /** Path the new APK is written to. */
    public String c;
    /** The downloaded patch. */
    public PatchSource d;
    /** Key of the PatchReport that collects this run's figures. */
    public String e;
    /** Algorithm the caller expects: 32 full-file, 64 or 128 bsdiff. */
    public int f;

    public PatchTask(String id, String oldApk, String newApk, PatchSource patch, String reportKey, int algorithm) {
        a = id;
        b = oldApk;
        c = newApk;
        d = patch;
        e = reportKey;
        f = algorithm;
    }
}
