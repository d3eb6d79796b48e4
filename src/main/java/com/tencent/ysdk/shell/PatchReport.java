/*
 * Flat set of figures for one patch run, shared through PatchReportManager under a key and logged
 * by its toString when submitted. Every field is public and starts at 0, or null for strings,
 * except unlimitedWait. Nothing in the class computes or checks a value, so a figure keeps its
 * default unless something sets it.
 */
package com.tencent.ysdk.shell;

/**
 * The figures of one patch run, filled in by ApkPatchCallable. Times are in milliseconds.
 */
public class PatchReport {
    /** New APK's version name. */
    public String versionName;
    /** Old APK, new APK and patch paths. */
    public String oldApkPath;
    public String newApkPath;
    public String patchPath;
    /** Bsdiff records, old-entries size, new-entries size, diff length. */
    public int bsdiffRecordCount;
    public int oldEntryFileSize;
    public int newEntryFileSize;
    public int diffLength;
    /** End time (the run's end when not set), and patch bytes read in this run. */
    public long endTime;
    public long patchReadSize;
    /** Old APK, patch and new APK sizes. */
    public long oldApkSize;
    /**
     * PatchSource sets this to the patch file's length on every read once the report is attached
     * to it.
     */
    public long patchSize;
    public long newApkSize;
    /** Start and end of the run. */
    public long startTime;
    public long finishTime;
    /** Entry resumed from, entries done, entries in the new APK. */
    public int resumedEntry;
    public int successEntryCount;
    public int entryCount;
    /** Reported code (3 for any failure), error code and message, algorithm. */
    public int reportCode;
    public int errCode;
    public String errMsg;
    public int algorithm;
    /** "0" limits the waits for the worker tasks. */
    public String unlimitedWait = "0";
    /** Patching tasks running. */
    public int patchingTaskCount;
    /** Costs: temp files, inflate start and cost, bspatch, deflate start and cost, entries. */
    public long tempFileCost;
    public long inflateStartTime;
    public long inflateCost;
    public long bspatchCost;
    public long deflateStartTime;
    public long deflateCost;
    public long writeEntriesCost;
    /** 1 when the run resumed saved progress. */
    public int resumed;

    @Override
    public String toString() {
        // Lists every field, so the single line that PatchReportManager.submitReport logs carries
        // the whole run.
        return "PatchReport{versionName=" + versionName + ", oldApk=" + oldApkPath
                + ", newApk=" + newApkPath + ", patch=" + patchPath
                + ", bsdiffRecords=" + bsdiffRecordCount + ", oldEntriesSize=" + oldEntryFileSize
                + ", newEntriesSize=" + newEntryFileSize + ", diffLength=" + diffLength
                + ", endTime=" + endTime + ", patchRead=" + patchReadSize
                + ", oldApkSize=" + oldApkSize + ", patchSize=" + patchSize
                + ", newApkSize=" + newApkSize + ", startTime=" + startTime
                + ", finishTime=" + finishTime + ", resumedEntry=" + resumedEntry
                + ", entriesDone=" + successEntryCount + ", entries=" + entryCount
                + ", code=" + reportCode + ", errCode=" + errCode + ", errMsg=" + errMsg
                + ", algorithm=" + algorithm + ", unlimitedWait=" + unlimitedWait
                + ", patchingTasks=" + patchingTaskCount + ", tempFileCost=" + tempFileCost
                + ", inflateStart=" + inflateStartTime + ", inflateCost=" + inflateCost
                + ", bspatchCost=" + bspatchCost + ", deflateStart=" + deflateStartTime
                + ", deflateCost=" + deflateCost + ", entriesCost=" + writeEntriesCost
                + ", resumed=" + resumed + "}";
    }
}
