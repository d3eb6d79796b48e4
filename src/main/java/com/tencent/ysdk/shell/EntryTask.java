/*
 * Base for tasks run on InflateExecutor; setIoPool and setMergeListener must be called before run,
 * since subclasses read files through ioPool and report through listener.
 */
package com.tencent.ysdk.shell;

/**
 * One entry's work on InflateExecutor. A failure goes to the listener's onTaskFailed, and the
 * executor does not count the task.
 */
public abstract class EntryTask implements Runnable {
    protected IoPool ioPool;
    protected MergeListener listener;
    boolean failed;

    public void setIoPool(IoPool pool) {
        ioPool = pool;
    }

    public void setMergeListener(MergeListener mergeListener) {
        listener = mergeListener;
    }

    void fail(int code, String msg) {
        // This flag is what afterExecute checks to leave the task uncounted.
        failed = true;
        listener.onTaskFailed(code, msg);
    }

    /** Hands the executor's count of finished tasks of this kind to the listener. */
    abstract void finished(int count);
}
