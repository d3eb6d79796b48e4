/*
 * Holds one stage's timing: start is fixed at construction, and end is set later from within the
 * package.
 */
package com.tencent.ysdk.shell;

/**
 * Start and end time of one timed stage, in milliseconds.
 */
public class TimeRecord {
    final long start;
    /**
     * volatile so that a thread reading the cost sees end as soon as it is set. While end is 0,
     * getCost measures up to the current time.
     */
    volatile long end;

    TimeRecord(long start) {
        this.start = start;
    }

    /** Cost: end minus start, or the time so far while it runs. */
    public long getCost() {
        return (end > 0 ? end : System.currentTimeMillis()) - start;
    }

    /** End time, 0 while it runs. */
    public long getEndTime() {
        return end;
    }

    /** Start time. */
    public long getStartTime() {
        return start;
    }
}
