package com.tencent.ysdk.shell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times the stages of a run. A type alone times the whole run; a type with a key times one stage.
 */
public class CostTimer {
    private final Map<String, TimeRecord> records = new ConcurrentHashMap<>();

    /** Starts timing. */
    public void c(int type) {
        c(type, 0);
    }

    public void c(int type, int key) {
        records.put(type + ":" + key, new TimeRecord(System.currentTimeMillis()));
    }

    /** Stops timing. */
    public void a(int type) {
        a(type, 0);
    }

    public void a(int type, int key) {
        TimeRecord record = b(type, key);
        if (record != null) {
            record.end = System.currentTimeMillis();
        }
    }

    /** The record, or null when timing never started. */
    public TimeRecord b(int type) {
        return b(type, 0);
    }

    public TimeRecord b(int type, int key) {
        return records.get(type + ":" + key);
    }
}
