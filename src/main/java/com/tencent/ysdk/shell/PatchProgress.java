package com.tencent.ysdk.shell;

/**
 * How far a patch run got, saved by ProgressStore so that a later run can go on from there.
 */
public class PatchProgress {
    /** Old APK, patch file and new APK paths. */
    public String a;
    public String b;
    public String c;
    /** Algorithm: 32 full-file, 64 or 128 bsdiff. */
    public int d;
    /** Status of the run. */
    public int e;
    /** Bsdiff stage: 0 assembling, 1 old entries assembled, 2 bspatch done, 3 deflate done. */
    public int g;
    /** Full-file: entries written, and the output position after them. */
    public int h;
    public long i;
    /** Bspatch: new-entries bytes made, diff bytes read (with the size field), old position. */
    public int j;
    public int k;
    public int l;
    /** Bsdiff: old entries assembled, compress records deflated. */
    public int m;
    public int n;

    public PatchProgress(String oldApk, String patchFile, String newApk, int algorithm) {
        a = oldApk;
        b = patchFile;
        c = newApk;
        d = algorithm;
    }

    @Override
    public String toString() {
        return "PatchProgress{algorithm=" + d + ", status=" + e + ", stage=" + g + ", entries=" + h
                + ", position=" + i + ", bspatch=" + j + "/" + k + "/" + l + ", assembled=" + m
                + ", deflated=" + n + ", newApk=" + c + "}";
    }
}
