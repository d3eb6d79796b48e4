package com.tencent.ysdk.shell;

/**
 * Implemented by the caller of ApkPatchCallable to follow a run.
 */
public interface PatchCallback {
    /** entriesDone of the new APK's entries have been written. */
    void onApkPatchProcess(PatchTask task, int entriesDone, int entries);

    /** The run's status (2 started, 3 pause requested, 4 paused, 6 canceled, 7 succeeded, 8 failed). */
    void onApkPatchState(PatchTask task, int status, int errCode, String errMsg);
}
