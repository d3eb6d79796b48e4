/*
 * Process-wide registry that maps report keys to PatchReport objects. Both methods are
 * synchronized on the one instance because the backing HashMap is not thread-safe.
 */
package com.tencent.ysdk.shell;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the report of each running patch by its key, and hands finished reports on.
 */
public class PatchReportManager {
    private static final PatchReportManager INSTANCE = new PatchReportManager();
    private final Map<String, PatchReport> reports = new HashMap<>();

    public static PatchReportManager getInstance() {
        return INSTANCE;
    }

    /** The report for key, made on first ask. */
    public synchronized PatchReport getReport(String key) {
        // Repeated calls with the same key return the same object until it is submitted.
        return reports.computeIfAbsent(key, k -> new PatchReport());
    }

    /** Logs the finished report and forgets it. */
    public synchronized void submitReport(PatchReport report) {
        PatchLog.i("PatchReport", report.toString());
        // Removes the first entry whose value equals this object; PatchReport does not override
        // equals, so this means the same object. After that, the same key gets a new report.
        reports.values().remove(report);
    }
}
