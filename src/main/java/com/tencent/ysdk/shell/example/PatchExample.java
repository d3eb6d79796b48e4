/*
 * Command-line driver that builds a task from its four arguments and runs it synchronously. Its
 * callback prints progress and state, and it prints the status that call returns. The patch is
 * opened while the task is built, so a missing patch file throws before the run starts.
 */
package com.tencent.ysdk.shell.example;

import com.tencent.ysdk.shell.ApkPatchCallable;
import com.tencent.ysdk.shell.PatchCallback;
import com.tencent.ysdk.shell.PatchSource;
import com.tencent.ysdk.shell.PatchTask;
import com.tencent.ysdk.shell.ProgressStore;

/**
 * Merges an old APK and a patch into a new APK: PatchExample OLD.apk PATCH NEW.apk ALGORITHM.
 */
public class PatchExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: PatchExample OLD.apk PATCH NEW.apk ALGORITHM");
            // Ends with exit code 2; without this exit, the argument reads below would throw on
            // too few arguments.
            System.exit(2);
        }
        PatchTask task = new PatchTask("example", args[0], args[2], new PatchSource(args[1]), "example",
                Integer.parseInt(args[3]));
        ApkPatchCallable callable = new ApkPatchCallable(task, new PatchCallback() {
            @Override
            public void onApkPatchProcess(PatchTask task, int entriesDone, int entries) {
                System.out.println("progress: " + entriesDone + "/" + entries + " entries");
            }

            @Override
            public void onApkPatchState(PatchTask task, int status, int errCode, String errMsg) {
                System.out.println("state: status " + status + ", error code " + errCode + " " + errMsg);
            }
        }, new ProgressStore());
        System.out.println("final status: " + callable.call());
        // Called after call returns, as the tests also do, to hand the final state to the
        // callback.
        callable.notifyState();
    }
}
