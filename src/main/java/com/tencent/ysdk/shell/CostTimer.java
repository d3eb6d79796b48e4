/*
 * Keeps timing records in a concurrent map keyed by "type:key", so stages on different threads can
 * be timed at once; key 0 stands for the whole run of a type.
 */
package com.tencent.ysdk.shell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times the stages of a run. A type alone times the whole run; a type with a key times one stage.
 */
public class CostTimer {
    private final Map<String, TimeRecord> records = new ConcurrentHashMap<>();

    /** Starts timing. */
    public void start(int type) {
        start(type, 0);
    }

    public void start(int type, int key) {
        // Starting again with the same type and key replaces the earlier record.
        records.put(type + ":" + key, new TimeRecord(System.currentTimeMillis()));
    }

    /** Stops timing. */
    public void stop(int type) {
        stop(type, 0);
    }

    public void stop(int type, int key) {
        TimeRecord record = getRecord(type, key);
        // A stop with no matching start does nothing.
        if (record != null) {
            record.end = System.currentTimeMillis();
        }
    }

    /** The record, or null when timing never started. */
    public TimeRecord getRecord(int type) {
        return getRecord(type, 0);
    }

    public TimeRecord getRecord(int type, int key) {
        return records.get(type + ":" + key);
    }
}
