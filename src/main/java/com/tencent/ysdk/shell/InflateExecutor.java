/*
 * A single-thread pool that counts finished entry tasks per round and lets other threads wait for
 * the round to end. afterExecute runs on the worker after each task. A task that threw or failed
 * is not counted. Otherwise counted goes up, the task reports that count, and then reported goes
 * up and waiters are woken. awaitRound waits on reported, so a waiter wakes only after the last
 * listener call has returned.
 */
package com.tencent.ysdk.shell;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs entry tasks on one worker, so that they end in the order they were given and the count of
 * finished tasks is a true resume point. A round is the tasks one stage expects; the waits return
 * when the round is done or the executor is shut down.
 */
public class InflateExecutor extends ThreadPoolExecutor {
    private int expected;
    /** Tasks of the round counted so far; reported ones have been handed to their listener too. */
    private int counted;
    private int reported;

    public InflateExecutor(int count) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        expected = count;
    }

    /** Starts a new round of count tasks. */
    public synchronized void startRound(int count) {
        // Call this before the round's tasks are submitted or skipped, or their counts are lost.
        expected = count;
        counted = reported = 0;
    }

    /** Counts a task that an earlier run finished, without running it. */
    public synchronized void countSkippedTask() {
        counted++;
        reported++;
        notifyAll();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        EntryTask task = (EntryTask) r;
        // Since failed tasks are not counted, a round with one never reaches expected; waiters
        // then leave only on shutdown or time-out.
        if (t != null || task.failed) {
            return;
        }
        int count;
        synchronized (this) {
            count = ++counted;
        }
        // The listener may save progress, so no lock is held while it runs.
        task.finished(count);
        synchronized (this) {
            reported++;
            notifyAll();
        }
    }

    /** Waits for the round. */
    public void awaitRound() throws InterruptedException {
        awaitRound(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /** Waits for the round; false on time-out. */
    public synchronized boolean awaitRound(long time, TimeUnit unit) throws InterruptedException {
        // The clamp keeps the sum from overflowing: awaitRound() passes Long.MAX_VALUE ms, which
        // toNanos caps at Long.MAX_VALUE.
        long deadline = System.nanoTime() + Math.min(unit.toNanos(time), Long.MAX_VALUE / 2);
        while (reported < expected && !isShutdown()) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    /** Lets what is queued or running end, and waits for it. */
    public void join() throws InterruptedException {
        shutdown();
        awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Waiters are woken so they re-check isShutdown and return.
        wake();
    }

    @Override
    public List<Runnable> shutdownNow() {
        List<Runnable> left = super.shutdownNow();
        wake();
        return left;
    }

    private synchronized void wake() {
        notifyAll();
    }
}
