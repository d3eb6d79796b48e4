package com.tencent.ysdk.shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps each task's PatchProgress in a small file beside its new APK, so that a later process
 * finds it.
 */
public class ProgressStore {

    private static File fileOf(String newApk) {
        return new File(newApk + ".progress");
    }

    /** Saves the progress; false when it cannot be written. */
    public boolean a(PatchProgress p) {
        Properties props = new Properties();
        props.setProperty("oldApk", p.a);
        props.setProperty("patch", p.b);
        long[] values = {p.d, p.e, p.g, p.h, p.i, p.j, p.k, p.l, p.m, p.n};
        for (int i = 0; i < values.length; i++) {
            props.setProperty("v" + i, Long.toString(values[i]));
        }
        try (OutputStream out = new FileOutputStream(fileOf(p.c))) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            PatchLog.b("ProgressStore", "save failed: " + PatchLog.a(e));
            return false;
        }
    }

    /** The task's saved progress, or null when there is none. */
    public PatchProgress b(PatchTask task) {
        File file = fileOf(task.c);
        if (!file.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            long[] v = new long[10];
            for (int i = 0; i < v.length; i++) {
                v[i] = Long.parseLong(props.getProperty("v" + i));
            }
            PatchProgress p = new PatchProgress(props.getProperty("oldApk"), props.getProperty("patch"), task.c, (int) v[0]);
            p.e = (int) v[1];
            p.g = (int) v[2];
            p.h = (int) v[3];
            p.i = v[4];
            p.j = (int) v[5];
            p.k = (int) v[6];
            p.l = (int) v[7];
            p.m = (int) v[8];
            p.n = (int) v[9];
            return p;
        } catch (IOException | RuntimeException e) {
            PatchLog.b("ProgressStore", "load failed: " + PatchLog.a(e));
            return null;
        }
    }

    /** Forgets the task's progress. */
    public void a(PatchTask task) {
        FileUtils.a(fileOf(task.c).getPath());
    }
}
