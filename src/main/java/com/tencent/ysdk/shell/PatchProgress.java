/*
 * Mutable record of how far one run got: its algorithm, the stage it reached, and the counters
 * needed to skip finished work. ProgressStore writes the numbers and the old APK and patch paths
 * to disk and rebuilds them, taking the new APK path from the task instead. Nothing here checks
 * the values; they are whatever the run last set.
 */
package com.tencent.ysdk.shell;

/**
 * How far a patch run got, saved by ProgressStore so that a later run can go on from there.
 */
public class PatchProgress {
    /** Old APK, patch file and new APK paths. */
    public String oldApkPath;
    public String patchPath;
    public String newApkPath;
    /** Algorithm: 32 full-file, 64 or 128 bsdiff. */
    public int algorithm;
    /** Status of the run. */
    public int status;
    /** Bsdiff stage: 0 assembling, 1 old entries assembled, 2 bspatch done, 3 deflate done. */
    public int stage;
    /** Full-file: entries written, and the output position after them. */
    public int successEntryCount;
    public long successFilePosition;
    /** Bspatch: new-entries bytes made, diff bytes read (with the size field), old position. */
    public int hasReadLength;
    public int totalDiffInfoSize;
    public int totalCompressInfoSize;
    /** Bsdiff: old entries assembled, compress records deflated. */
    public int assembledCount;
    public int deflatedCount;

    /**
     * The status, the stage and every counter start at 0, so a new progress describes a run that
     * has done nothing yet.
     */
    public PatchProgress(String oldApk, String patchFile, String newApk, int algorithm) {
        oldApkPath = oldApk;
        patchPath = patchFile;
        newApkPath = newApk;
        this.algorithm = algorithm;
    }

    @Override
    public String toString() {
        // Leaves out the old APK and patch paths.
        return "PatchProgress{algorithm=" + algorithm + ", status=" + status + ", stage=" + stage
                + ", entries=" + successEntryCount + ", position=" + successFilePosition
                + ", bspatch=" + hasReadLength + "/" + totalDiffInfoSize
                + "/" + totalCompressInfoSize + ", assembled=" + assembledCount
                + ", deflated=" + deflatedCount + ", newApk=" + newApkPath + "}";
    }
}
