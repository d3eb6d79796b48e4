/*
 * Minimal logger that writes each line as a level letter, a slash, the tag, a colon and the
 * message. For example, d("Patch", "ok") prints D/Patch: ok.
 */
package com.tencent.ysdk.shell;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log lines go to standard output (debug, info) and standard error (warn, error).
 */
public class PatchLog {
    /** Debug. */
    public static void d(String tag, String msg) {
        System.out.println("D/" + tag + ": " + msg);
    }

    /** Error. */
    public static void e(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
    }

    /** Info. */
    public static void i(String tag, String msg) {
        System.out.println("I/" + tag + ": " + msg);
    }

    /** Warning. */
    public static void w(String tag, String msg) {
        System.err.println("W/" + tag + ": " + msg);
    }

    /** The throwable with its stack trace. */
    public static String getStackTraceString(Throwable t) {
        // Collects the trace into a String instead of printing it, so it can be put into a log
        // message. It includes any causes that printStackTrace appends.
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
