/*
 * Singleton executor with exactly one worker and an unbounded queue. Tasks therefore never run at
 * the same time, and none is rejected for lack of room.
 */
package com.tencent.ysdk.shell;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs callbacks and reports on one background thread, in the order they were given. The thread
 * ends when it has been idle for a second, so it does not keep a finished program alive.
 */
public class TaskDispatcher {
    private static final TaskDispatcher INSTANCE = new TaskDispatcher();
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private TaskDispatcher() {
        // The one-second keep-alive applies to a core thread only with this flag; without it the
        // single worker would never end.
        executor.allowCoreThreadTimeOut(true);
    }

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
