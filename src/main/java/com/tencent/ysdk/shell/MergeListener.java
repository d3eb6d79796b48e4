package com.tencent.ysdk.shell;

/**
 * Hears from the tasks that assemble the old entries and deflate the new ones.
 */
public interface MergeListener {
    /** A task failed. */
    void onTaskFailed(int code, String msg);

    /** assembledCount old entries are in the old-entries file. */
    void onAssembleProgress(int assembledCount);

    /** deflateTaskCompletedCount new entries are deflated into the merging file. */
    void onDeflateProgress(int deflateTaskCompletedCount);
}
