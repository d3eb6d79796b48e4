package com.tencent.ysdk.shell;

/**
 * The figures of one patch run, filled in by ApkPatchCallable. Times are in milliseconds.
 */
public class PatchReport {
    /** New APK's version name. */
    public String j;
    /** Old APK, new APK and patch paths. */
    public String k;
    public String l;
    public String m;
    /** Bsdiff records, old-entries size, new-entries size, diff length. */
    public int n;
    public int o;
    public int p;
    public int q;
    /** End time (the run's end when not set), and patch bytes read in this run. */
    public long s;
    public long t;
    /** Old APK, patch and new APK sizes. */
    public long w;
    public long x;
    public long y;
    /** Start and end of the run. */
    public long z;
    public long A;
    /** Entry resumed from, entries done, entries in the new APK. */
    public int B;
    public int C;
    public int D;
    /** Reported code (3 for any failure), error code and message, algorithm. */
    public int E;
    public int F;
    public String G;
    public int H;
    /** "0" limits the waits for the worker tasks. */
    public String J = "0";
    /** Patching tasks running. */
    public int K;
    /** Costs: temp files, inflate start and cost, bspatch, deflate start and cost, entries. */
    public long L;
    public long M;
    public long N;
    public long O;
    public long P;
    public long Q;
    public long R;
    /** 1 when the run resumed saved progress. */
    public int S;

    @Override
    public String toString() {
        return "PatchReport{versionName=" + j + ", oldApk=" + k + ", newApk=" + l + ", patch=" + m
                + ", bsdiffRecords=" + n + ", oldEntriesSize=" + o + ", newEntriesSize=" + p
                + ", diffLength=" + q + ", endTime=" + s + ", patchRead=" + t
                + ", oldApkSize=" + w + ", patchSize=" + x + ", newApkSize=" + y
                + ", startTime=" + z + ", finishTime=" + A + ", resumedEntry=" + B + ", entriesDone=" + C
                + ", entries=" + D + ", code=" + E + ", errCode=" + F + ", errMsg=" + G
                + ", algorithm=" + H + ", J=" + J + ", patchingTasks=" + K + ", tempFileCost=" + L
                + ", inflateStart=" + M + ", inflateCost=" + N + ", bspatchCost=" + O
                + ", deflateStart=" + P + ", deflateCost=" + Q + ", entriesCost=" + R
                + ", resumed=" + S + "}";
    }
}
