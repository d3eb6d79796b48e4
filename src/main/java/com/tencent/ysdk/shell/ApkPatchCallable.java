package com.tencent.ysdk.shell;

import android.text.TextUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Merges the installed APK and a gzip patch (task.d) into the file at task.c, and returns the
 * final value of progress.e. The status values set here are: 2 started, 3 pause requested, 4
 * paused, 6 canceled, 7 succeeded, 8 failed. Header algorithm 32 runs runPatchV1; 64 and 128 run
 * patchMergeBsdiffV22. Both can resume from progress saved in progressStore.
 */
public class ApkPatchCallable implements Callable<Integer> {
    public final PatchTask task;
    public PatchReport report = null;
    private CostTimer costTimer = null;
    private final PatchCallback callback;
    private final String tag;
    private final PatchProgress progress;
    private final PatchPaths paths;
    private final ProgressStore progressStore;
    private volatile boolean paused;
    private volatile boolean canceled;
    /**
     * Volatile because mergeListener writes it from tasks running on inflateExecutor, while call()
     * reads it on its own thread. A value of 0 means no failure has been recorded yet.
     */
    private volatile int errCode;
    private boolean patchSucceeded = false;
    private String errMsg = "";
    private ApkPatchInfo patchInfo;
    /**
     * The copy loops read at most 8196 bytes into buffer. byteBuffer wraps the same array, so
     * clear() and limit(len) expose exactly the bytes just read, with no copy.
     */
    private byte buffer[] = new byte[8196];
    private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    private int procCode;
    private static final int MAX_RETRY_TIMES = 3;


    /**
     * Receives callbacks from the BsdiffTask and DeflateTask instances run on inflateExecutor, so
     * these methods run on worker threads.
     */
    private MergeListener mergeListener = new MergeListener() {
        @Override
        public void a(int code, String msg) {
            if (!isStopped()) {
                // Only the first failure is kept, so errMsg names the first cause. Stopping
                // bspatch and calling shutdownNow keeps the remaining tasks from running after
                // that failure.
                if (errCode == 0) {
                    errCode = code;
                    errMsg = msg;
                    if (patchInfo.bspatch != null)
                        patchInfo.bspatch.a();
                    if (patchInfo.inflateExecutor != null)
                        patchInfo.inflateExecutor.shutdownNow();

                    PatchLog.b(tag, msg);
                    reportPatchFailed();
                }
            }
        }

        @Override
        public void b(int deflateTaskCompletedCount) {
            progress.n = deflateTaskCompletedCount;
            // When the completed count reaches header m, every deflate task is done. progress.g
            // moves to 3 and is saved, so a resume skips bspatch and deflate.
            if (deflateTaskCompletedCount == patchInfo.patchFileHeader.m) {
                progress.g = 3;
                costTimer.a(2, 10004);
                if (costTimer.b(2, 10004) != null) {
                    PatchLog.a("cost analysis", "deflate done,cost = " + costTimer.b(2, 10004).a()); //耗时分析log
                }

                //task已经全部执行完毕
                saveProgress();
            }

        }

        @Override
        public void a(int assembledCount) {

            progress.m = assembledCount;

            // When all m assembly tasks are done, progress.g moves to 1. On resume,
            // assembleOldData then skips its work.
            if (assembledCount == patchInfo.patchFileHeader.m) {
                progress.g = 1;
                saveProgress();
            }
        }
    };


    /**
     * lastIndex and dataOffset persist across calls. Each compress record is handled exactly once,
     * even when bspatch reports several indexes in one call.
     */
    private BspatchListener bspatchListener = new BspatchListener() {
        int lastIndex = -1;
        int dataOffset = 0;

        @Override
        public void a(int index) {
            // The first call starts the deflate timer (10004).
            if (lastIndex == -1) {
                costTimer.c(2, 10004);
                PatchLog.a("cost analysis", "deflate begin,time = " + costTimer.b(2, 10004).d());
            }

            //遍历新apk每个entry的压缩信息
            int i = lastIndex + 1;
            while (i <= index) {
                EntryRecord record = (EntryRecord) patchInfo.compressRecords.get(i);
                int compressedLen = record.c;
                i++;

                //只有deflate数量超过之前已完成的task数量，才提交deflate task
                if (i > progress.n) {
                    EntryTask deflateTask = new DeflateTask(paths, dataOffset, record.a, record.b, compressedLen, record.d, record.e, record.f);
                    deflateTask.a(patchInfo.ioPool);
                    deflateTask.a(mergeListener);
                    try {
                        patchInfo.inflateExecutor.execute(deflateTask);
                    } catch (OutOfMemoryError e) {
                        String errorMsg = "deflate OOM," + PatchLog.a(e);
                        mergeListener.a(-60, errorMsg);
                    }
                } else {
                    //deflate task已成功执行，无需再次提交，累加数量即可。
                    patchInfo.inflateExecutor.c();
                }

                // The offset advances for counted records too, so the positions of later records
                // stay correct.
                dataOffset += compressedLen;
            }

            lastIndex = index;
        }

        // Progress is saved at about one third, two thirds and the end of the input. Example:
        // totalLength 900 saves at 300, 600 and 900. The checks use equality, so a save happens
        // only when hasReadLength lands exactly on those values. Otherwise this returns true.
        @Override
        public boolean a(int hasReadLength, int totalLength, int totalDiffInfoSize, int totalCompressInfoSize) {

            //设置进度信息
            progress.j = hasReadLength;
            progress.k = totalDiffInfoSize;
            progress.l = totalCompressInfoSize;

            if (hasReadLength == totalLength / 3) {
                return saveProgress();
            } else if (hasReadLength == totalLength / 3 * 2) {
                return saveProgress();
            } else if (hasReadLength == totalLength) {
                // Input fully read: progress.g moves to 2, the size of paths.b() goes into the
                // report, and paths.d() is passed to FileUtils.a, the same call deleteTempFiles
                // makes.
                progress.g = 2;
                costTimer.a(2, 10003);
                report.p = (int) new File(paths.b()).length();
                FileUtils.a(paths.d());
                PatchLog.a("cost analysis", "bspatch done,cost = " + costTimer.b(2, 10003).a()); //耗时分析log
                return saveProgress();
            }

            return true;
        }


    };


    /**
     * State for one run. outputReady is set only after initPatchStreams has created every stream;
     * checkOutputFiles reads it.
     */
    static class ApkPatchInfo {
        InputStream patchInputStream;
        PatchDataReader patchDataReader;
        PatchFileHeader patchFileHeader;
        OldApkReader oldApk;
        RafStream oldApkStream;
        OldApkOutputStream mergingFile;
        PatchFlag patchFlag;
        EntryHeader entryHeader;
        CurrentEntry currentEntry;
        List<BsdiffRecord> bsdiffRecords;
        List<EntryRecord> compressRecords;
        InflateExecutor inflateExecutor;
        IoPool ioPool;
        Bspatch bspatch;
        boolean outputReady;
    }

    /**
     * Runs fillPatchReport on TaskDispatcher. Any exception is swallowed, so reporting cannot
     * change the patch result.
     */
    private class PatchFinishTask implements Runnable {
        private ApkPatchInfo patchInfo;


        PatchFinishTask(ApkPatchInfo apkPatchInfo) {
            patchInfo = apkPatchInfo;
        }

        @Override
        public void run() {

            try {
                fillPatchReport(patchInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Copies timer records into the report. Any record may be null when its stage never started.
     * The log messages tie the keys to stages: 10001 inflate, 10003 bspatch, 10004 deflate, 10005
     * writing entries, and 10006 temp-file creation.
     */
    private void fillPatchReport(ApkPatchInfo patchInfo) {
        PatchReport patchReport = report;
        TimeRecord timeRecord = costTimer.b(2);
        if (timeRecord != null) {
            patchReport.z = timeRecord.d();
            patchReport.A = timeRecord.b();
        }

        timeRecord = costTimer.b(2, 10006);
        if (timeRecord != null) {
            patchReport.L = timeRecord.a();
        }
        timeRecord = costTimer.b(2, 10001);
        if (timeRecord != null) {
            patchReport.N = timeRecord.a();
            patchReport.M = timeRecord.d();
        }
        timeRecord = costTimer.b(2, 10003);
        if (timeRecord != null) {
            patchReport.O = timeRecord.a();
        }
        timeRecord = costTimer.b(2, 10004);
        if (timeRecord != null) {
            patchReport.P = timeRecord.d();
            patchReport.Q = timeRecord.a();
        }
        timeRecord = costTimer.b(2, 10005);
        if (timeRecord != null) {
            patchReport.R = timeRecord.a();
        }


        // These fallbacks apply only when no positive value was set earlier.
        if (patchReport.s <= 0) {
            patchReport.s = patchReport.A;
        }
        if (patchReport.t <= 0) {
            PatchSource patchSource = task.d;
            patchReport.t = patchSource.f - patchSource.h;
        }

        patchReport.C = progress.h - 1;

        if (patchInfo != null && patchInfo.patchFileHeader != null) {
            patchReport.D = patchInfo.patchFileHeader.k;
        } else {
            patchReport.D = 0;
        }

        try {
            if (patchInfo != null && patchInfo.patchFileHeader != null && patchInfo.patchFileHeader.e != null) {
                patchReport.j = new String(patchInfo.patchFileHeader.e, "UTF-8");
            } else {
                patchReport.j = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        patchReport.w = new File(task.b).length(); //旧包APK大小
        if (patchReport.x != new File(task.d.b()).length()){
            PatchLog.b(tag, "mPatchSize: " + patchReport.x + " " + new File(task.d.b()).length());
        }
        if (patchReport.x <= 0) {
            patchReport.x = new File(task.d.b()).length();  //Patch文件大小
        }

        if (patchReport.y <= 0) {
            patchReport.y = new File(task.c).length(); //合成APK大小
        }

        this.report.F = errCode; //patch接口错误码
        PatchReport patchReport2 = this.report;
        // Negative error codes are reported as 3. Non-negative codes (0 success, 1 cancel, 2
        // pause) pass through unchanged.
        patchReport2.E = errCode < 0 ? 3 : errCode;  //上报日志错误码

        patchReport.G = errMsg != null ? errMsg : "";

        PatchLog.d(tag, patchReport.toString());

        PatchReportManager.b().b(this.report);
    }

    /**
     * The first failing check sets the code: -6 for the signature, -7 for a version above 3, -8
     * when the algorithm has none of the bits 0x20, 0x40 or 0x80 set.
     */
    private boolean checkPatchHeader() {
        int code = 0;
        if (patchInfo.patchFileHeader.a != 61680) {
            errMsg = "patch file signature wrong, pfh.signature = " + patchInfo.patchFileHeader.a + " HEADSIGNATURE: 61680";
            code = -6;
        } else if (patchInfo.patchFileHeader.b > 3) {
            errMsg = "patch file version not support, pfh.versionCode = " + patchInfo.patchFileHeader.b;
            code = -7;
        } else if ((patchInfo.patchFileHeader.c & 0xe0) == 0) {
            errMsg = "patchAlorithms not support: " + patchInfo.patchFileHeader.c;
            code = -8;
        } else {
            return true;
        }

        reportFailure(code);
        return false;
    }


    /**
     * Writes header a. When bit 3 (value 8) of a.b is set, it also writes record b, matching the
     * ZIP flag for a trailing data descriptor. This method does not report failure; runPatchV1
     * reports -27.
     */
    private boolean mergeDirEntry(String fileName) {
        try {
            patchInfo.mergingFile.a(patchInfo.entryHeader.a);
            if ((patchInfo.entryHeader.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.entryHeader.b);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + PatchLog.a(e);
            return false;
        }
    }


    /**
     * Order matters: gzip stream, then header, then flag, then per-algorithm resources, then the
     * output stream last. Each failure sets errMsg and its own code. outputReady becomes true only
     * when every step succeeds.
     */
    private boolean initPatchStreams() {
        patchInfo = new ApkPatchInfo();
        try {
            // The GZIPInputStream constructor reads the gzip header, so a patch that does not
            // start with one fails here with -37.
            patchInfo.patchInputStream = new GzipStream(new GZIPInputStream(task.d, 8192));
            patchInfo.patchDataReader = new PatchDataReader(patchInfo.patchInputStream);
        } catch (IOException e) {
            e.printStackTrace();

            errMsg = "makeGzipIs falied:" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-37);
            return false;
        }


        try {
            patchInfo.patchFileHeader = patchInfo.patchDataReader.g();
            report.H = patchInfo.patchFileHeader.c;//合成算法
            report.n = patchInfo.patchFileHeader.m;
            report.o = patchInfo.patchFileHeader.n;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "getPatchFileHeader() falied:" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-5);
            return false;
        }

        try {
            patchInfo.patchFlag = patchInfo.patchDataReader.h();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "getPatchFlag() falied:" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-33);
            return false;
        }


        if (patchInfo.patchFileHeader.c == 32) {
            try {
                patchInfo.oldApk = new OldApkReader(task.b);
            } catch (Throwable e) {

                e.printStackTrace();
                errMsg = "failed to decode oldApk: " + e.getClass().getName() + " " + PatchLog.a(e);
                // The message check separates "the installed APK could not be opened" (-40) from
                // other decode failures (-4).
                if (e.getMessage() != null && e.getMessage().contains("base.apk") && e.getMessage().contains("open failed"))
                    reportFailure(-40);
                else
                    reportFailure(-4);

                return false;
            }
        }


        if (patchInfo.patchFileHeader.c == 64 ||
                patchInfo.patchFileHeader.c == 128) {
            costTimer.c(2, 10006);


            try {
                FileUtils.a(paths.a(), patchInfo.patchFileHeader.l);

                // The paths.d() file is created only before stage 1. After a resume past assembly,
                // the existing file is kept.
                if (progress.g < 1) {
                    FileUtils.a(paths.d(), patchInfo.patchFileHeader.n);
                }
            } catch (IOException e) {
                reportFailure(-55);
                errMsg = "failed to create temp file: " + e.getClass().getName() + " " + PatchLog.a(e);
                return false;
            }



            costTimer.a(2, 10006);

            try {
                patchInfo.ioPool = new IoPool(paths);
            } catch (Throwable e) {
                e.printStackTrace();
                if ((e instanceof FileNotFoundException) && e.getMessage().contains("base.apk"))
                    reportFailure(-40);
                else {
                    errMsg = "failed to new IOPool: " + e.getClass().getName() + " " + PatchLog.a(e);
                    reportFailure(-56);
                }

                return false;
            }
        }

        try {
            patchInfo.mergingFile = new OldApkOutputStream(paths.a());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errMsg = "new ApkOutputStream(mergingApkPath) falied, mergingApkPath = " + paths.a();
            reportFailure(-3);
            return false;
        }

        patchInfo.outputReady = true;
        return true;
    }


    private boolean mergeDirEntryFromNew(String fileName) {
        try {
            patchInfo.mergingFile.a(patchInfo.currentEntry.a);
            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.currentEntry.b);

            return true;
        } catch (Exception e) {
            if (isStopped())
                return false;

            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + PatchLog.a(e);
            reportFailure(-27);

            e.printStackTrace();
            return false;
        }
    }


    /**
     * Each close has its own try, so one failure does not leave the others open. Nulling buffer
     * and byteBuffer means this must run only after every copy loop has finished; call() runs it
     * last, in its finally block.
     */
    private void releaseResources() {
        if (patchInfo != null) {
            if (patchInfo.mergingFile != null) {
                try {
                    patchInfo.mergingFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patchInfo.mergingFile = null;
            }
            if (patchInfo.patchDataReader != null) {
                try {
                    patchInfo.patchDataReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patchInfo.patchDataReader = null;
            }
            if (patchInfo.oldApk != null) {
                try {
                    patchInfo.oldApk.a();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                patchInfo.oldApk = null;
            }

            if (patchInfo.oldApkStream != null) {
                try {
                    patchInfo.oldApkStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                patchInfo.oldApkStream = null;
            }
            if (patchInfo.inflateExecutor != null && !patchInfo.inflateExecutor.isShutdown())
                patchInfo.inflateExecutor.shutdown();

            if (patchInfo.ioPool != null)
                patchInfo.ioPool.i();

            buffer = null;
            byteBuffer = null;
        }
    }


    /**
     * Writes the header, then advances the output by the entry's data size instead of writing the
     * data. The size comes from descriptor b.c when bit 3 is set, otherwise from a.g.
     */
    private boolean skipEntryFromPatch(String fileName) {
        try {
            patchInfo.mergingFile.a(patchInfo.currentEntry.a);

            int dataSize = patchInfo.currentEntry.a.g;
            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8) {
                dataSize = patchInfo.currentEntry.b.c;
            }

            patchInfo.mergingFile.skipBytes(dataSize);

            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.currentEntry.b);
            return true;

        } catch (Exception e) {
            if (isStopped())
                return false;

            e.printStackTrace();
            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + fileName + " ," + PatchLog.a(e);
            reportFailure(-44);
            return false;

        }
    }

    /**
     * Submits one BsdiffTask per record, so the executor's count must reach header m. Tasks
     * already finished (count at or below progress.m) and, after stage 1, all tasks are only
     * counted.
     */
    private boolean assembleOldData() {

        try {
            //节点信息来源于progress，判断旧数据是否已组装
            if (progress.g >= 1) {
                for (int i = 0; i < patchInfo.patchFileHeader.m; i++) {
                    //已经执行过的task需要累加执行数量
                    patchInfo.inflateExecutor.c();
                }
                PatchLog.a(tag, "assembleOldData has been done,skip it");
                return true;
            }

            int srcOffset = 0;
            int i = 0;
            while (i < patchInfo.patchFileHeader.m) {
                //遍历新包的每个需要patch的entry的信息
                BsdiffRecord bsdiffRecord = (BsdiffRecord) patchInfo.bsdiffRecords.get(i);
                i++;

                //只有task数量超过之前已完成的task数量，才提交task
                if (i > progress.m) {
                    BsdiffTask bsdiffTask = new BsdiffTask(bsdiffRecord.a, srcOffset, bsdiffRecord.d, bsdiffRecord.b,
                            bsdiffRecord.c);
                    bsdiffTask.a(patchInfo.ioPool);
                    bsdiffTask.a(mergeListener);
                    patchInfo.inflateExecutor.execute(bsdiffTask);
                } else {
                    //该entry的task已经执行过，无需再次提交，累加执行数即可。
                    patchInfo.inflateExecutor.c();
                }
                // srcOffset advances for counted records too. Example: c = 100, 40 gives offsets 0
                // and 100.
                srcOffset += bsdiffRecord.c;
            }

        } catch (Throwable e) {
            // Rejection means the executor was already shut down by a pause or an earlier failure,
            // which is reported elsewhere, so no new code is set.
            if (!(e instanceof RejectedExecutionException)) {
                e.printStackTrace();
                errMsg = "assemble old data failed:" + e.getClass().getName() + " " + PatchLog.a(e);
                reportFailure(-42);
            }
            return false;
        }
        return true;
    }


    /**
     * code tracks the last step reached, and errMsg includes it. Data is copied in chunks of at
     * most 8196 bytes from the entry's position in the old APK. Example: 20000 bytes copy as 8196,
     * 8196 and 3608.
     */
    private boolean mergeEntryFromOldApkV2(String fileName) {
        int code = -1;
        try {
            patchInfo.mergingFile.a(patchInfo.entryHeader.a);
            code = -2;
            int oldEntrySize = patchInfo.oldApk.b(fileName);

            if (oldEntrySize > 0) {
                code = -3;
                int oldEntryPosition = patchInfo.oldApk.d(fileName);
                code = -4;
                patchInfo.oldApk.d.b(oldEntryPosition);
                code = -4;

                int alreadyWrite = 0;
                while (alreadyWrite < oldEntrySize) {
                    int needWriteSize = Math.min(8196, oldEntrySize - alreadyWrite);
                    code = -5;
                    int hasWriteSize = patchInfo.oldApk.d.read(buffer, 0, needWriteSize);

                    if (hasWriteSize > 0) {
                        byteBuffer.clear();
                        byteBuffer.limit(hasWriteSize);
                        code = -6;
                        patchInfo.mergingFile.b(byteBuffer);

                        // 将所有的这个 local_file_header 读完
                        alreadyWrite += hasWriteSize;
                        code = -6;
                    } else {
                        code = -5;
                        throw new EOFException("old APK ends before " + oldEntrySize + " bytes of " + fileName);
                    }
                }
            }

            if ((patchInfo.entryHeader.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.entryHeader.b);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            int errorCode;
            // A missing base.apk gets -40; every other error gets -34.
            if (e instanceof FileNotFoundException && e.getMessage().contains("base.apk"))
                errorCode = -40;
            else
                errorCode = -34;

            reportFailure(errorCode);

            errMsg = "mergeEntryFromOldApkV2 failed, innerErrorCode = " + code +
                    " fileName = " + fileName + " ," + PatchLog.a(e);

            return false;
        }
    }


    private boolean mergeEntryFromOldApkV64(String fileName) {
        try {
            patchInfo.mergingFile.a(patchInfo.currentEntry.a);

            //旧的Apk文件流读取
            patchInfo.oldApkStream.b(patchInfo.currentEntry.d);
            patchInfo.oldApkStream.a(patchInfo.currentEntry.e);

            int len;
            int copied = 0;
            while ((len = patchInfo.oldApkStream.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                //新的Apk文件流写入更新
                patchInfo.mergingFile.b(byteBuffer);
                copied += len;
            }
            if (copied < patchInfo.currentEntry.e)
                throw new EOFException("old APK ends before " + patchInfo.currentEntry.e + " bytes of " + fileName);

            //写入文件描述附加数据
            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.currentEntry.b);
            return true;
        } catch (Exception e) {

            if (isStopped())
                return false;

            reportFailure(-34);

            errMsg = "mergeEntryFromOldApkV64 failed, innerErrorCode = fileName = " + fileName + " ," + PatchLog.a(e);

            return false;
        }
    }

    /**
     * Called on the failure path; false leads to -39. When output was never ready, or the merging
     * file exists, only the presence of the patch file decides. Otherwise it returns false and
     * records the file state in errMsg.
     */
    private boolean checkOutputFiles() {
        File newApkFile = new File(paths.a());
        if (this.patchInfo == null || !this.patchInfo.outputReady || newApkFile.exists() || newApkFile.length() > 0) {
            File patchFile = new File(task.d.b());
            if (!patchFile.exists() && patchFile.length() <= 0) {
                errMsg = "patch not exists:" + task.d.f + "," + procCode + "," + canceled + "," + paused + "," + errMsg;
                return false;
            }
            return true;
        }
        errMsg = "newApkFile.exists(): " + newApkFile.exists() + " length: " + newApkFile.length() + " " + paths.a();
        return false;
    }

    private boolean mergeEntryFromPatch(String fileName) {
        int code = -1;
        try {
            patchInfo.mergingFile.a(patchInfo.entryHeader.a);
            code = -2;
            int len;

            // Copies until the reader returns 0 or less, or the task stops.
            while ((!isStopped()) && (len = patchInfo.patchDataReader.a(buffer, 0, 8196)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                code = -3;
                patchInfo.mergingFile.b(byteBuffer);
                code = -4;
            }

            if ((patchInfo.entryHeader.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.entryHeader.b);
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = "mergeEntryFromPatch failed, innerErrorCode = " + code +
                    " fileName = " + fileName + " ," + PatchLog.a(e);

            // On EOF, errMsg is replaced with one that carries the total patch size.
            if (e instanceof EOFException) {
                errMsg = "mergeEntryFromPatch EOF,fileName = " + fileName
                        + ",totalPatchSize=" + task.d.e;
            }


            reportFailure(-28);
            return false;
        }
    }

    private void notifyPatchFailed() {
        progressStore.a(task);
    }


    /**
     * Reads exactly dataSize bytes of entry data from the patch, in chunks of at most 8196. The
     * size source follows the same rule as skipEntryFromPatch.
     */
    private boolean mergeEntryFromPatchV64(String fileName) {

        try {
            patchInfo.mergingFile.a(patchInfo.currentEntry.a);

            int dataSize = patchInfo.currentEntry.a.g;
            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8) {
                dataSize = patchInfo.currentEntry.b.c;
            }

            int readTotalSize = 0;
            int readLen = 0;
            while (readTotalSize < dataSize) {
                readLen = Math.min(8196, dataSize - readTotalSize);
                int actualReadLen = patchInfo.patchDataReader.read(buffer, 0, readLen);
                byteBuffer.clear();
                byteBuffer.limit(actualReadLen);
                patchInfo.mergingFile.b(byteBuffer);
                readTotalSize += actualReadLen;
            }

            if ((patchInfo.currentEntry.a.b & (1 << 3)) == 8)
                patchInfo.mergingFile.a(patchInfo.currentEntry.b);


            return true;


        } catch (Exception e) {

            if (isStopped())
                return false;

            e.printStackTrace();

            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + fileName + " ," + PatchLog.a(e);

            reportFailure(-28);
            return false;
        }
    }

    /**
     * Includes paths.a(), the merging output. The success path calls this only after finishMerge
     * has moved that file to task.c.
     */
    private void deleteTempFiles() {
        FileUtils.a(paths.d());
        FileUtils.a(paths.b());
        FileUtils.a(paths.a());
    }

    /**
     * The first call failing gives -21. A failure in close or the rename gives -22. mergingFile is
     * nulled after close so releaseResources does not close it twice.
     */
    private boolean finishMerge() {
        int code = -21;
        try {
            patchInfo.mergingFile.a();
            code = code - 1;

            patchInfo.mergingFile.close();
            patchInfo.mergingFile = null;

            // The rename is tried up to four times (i = 0..3) before -23 is reported.
            for (int i = 0; !FileUtils.a(paths.a(), task.c); i++) {
                if (i == MAX_RETRY_TIMES) {
                    errMsg = "finishMerge - rename failed";
                    reportFailure(-23);
                    return false;
                }
            }
            return true;
        } catch (IOException e) {

            e.printStackTrace();
            errMsg = "finishMerge falied," + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(code);
            return false;
        }
    }


    private void notifyPatchProgress() {
        // Read now: the reader moves on, and is released, before the dispatcher runs this.
        final int entriesDone = patchInfo.patchDataReader.b();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onApkPatchProcess(ApkPatchCallable.this.task, entriesDone, patchInfo.patchFileHeader.k);
            }

        };
        TaskDispatcher.a().a(task);

    }

    /**
     * Uses task.f, not the header. Algorithm 32 needs more than 1.5 × the old APK size minus bytes
     * already merged; example: 100 MB old and 40 MB merged needs more than 110 MB. Algorithms 64
     * and 128 need 3 × the old size minus the three temp files. Any other value passes.
     */
    private boolean isEnoughFreeSpace2() {
        long oldApkLength = new File(task.b).length();
        if (task.f == 32) {
            long msingLength = new File(paths.a()).length();
            float retryFactor = 1.5f;
            return DiskUtils.b(task.c) > retryFactor * oldApkLength - msingLength;
        } else if (task.f == 64 || task.f == 128) {
            long mergingLength = new File(paths.a()).length();
            long deflateLength = new File(paths.d()).length();
            long oldEntryFileLength = new File(paths.b()).length();
            float needFactor = 3;
            return DiskUtils.b(task.c) > needFactor * oldApkLength - mergingLength - deflateLength - oldEntryFileLength;

        } else {
            return true;
        }
    }

    /**
     * Restores progress only when the saved files support it. A false result deletes all temp
     * files and makes call() clear the stored progress, so the run starts fresh. report.S = 1
     * marks a resumed run.
     */
    private boolean loadLastPatchProgress() {
        boolean result = false;

        PatchProgress progressInfo = progressStore.b(task);
        if (progressInfo != null) {
            if (progressInfo.d == 32) {
                if (progressInfo.h > 0) {
                    File mergingApk = new File(paths.a());
                    File oldApk = new File(task.b);
                    // The merging file must be at least as long as the saved position, because
                    // output resumes there.
                    if (oldApk.exists() && oldApk.length() > 0 && mergingApk.exists() && mergingApk.length() >= progressInfo.i) {
                        progress.h = progressInfo.h; //mSuccessEntry
                        progress.i = progressInfo.i; //mSuccessFilePosition
                        progress.e = progressInfo.e;
                        report.B = progress.h - 1;

                        PatchLog.a(tag, "loadLastPatchProgress success");
                        result = true;
                    } else {
                        PatchLog.e(tag, "last newApkFile.exists:" + mergingApk.exists() + " length:" + mergingApk.length()
                                + " oldApkFile.exists:" + oldApk.exists() + " length:" + oldApk.length());
                    }
                }
            } else if (progressInfo.d == 64
                    || progressInfo.d == 128) {
                result = true;
                // Each stage needs the file the next step reads. Stage 0 keeps only the assembly
                // count, not the stage. An unknown stage value copies nothing but still counts as
                // success.
                switch (progressInfo.g) {
                    case 0:
                        if (new File(paths.d()).exists()) {
                            progress.m = progressInfo.m;
                        } else {
                            PatchLog.a(tag, "load progress info failed,oldEntryFile is not existed");
                            result = false;
                        }
                        break;
                    case 1:
                        if (new File(paths.d()).exists()) {
                            progress.g = progressInfo.g;
                            if (new File(paths.b()).exists()) {
                                progress.j = progressInfo.j;
                                progress.k = progressInfo.k;
                                progress.l = progressInfo.l;
                                progress.n = progressInfo.n;
                            }
                        } else {
                            PatchLog.a(tag, "load progress info failed,oldEntryFile is not existed");
                            result = false;
                        }
                        break;
                    case 2:

                        if (new File(paths.b()).exists()) {
                            progress.g = progressInfo.g;
                            if (new File(paths.a()).exists()) {
                                progress.n = progressInfo.n;
                            }
                        } else {
                            PatchLog.a(tag, "load progress info failed,newEntryFile is not existed");
                            result = false;
                        }

                        break;
                    case 3:
                        if (new File(paths.a()).exists()) {
                            progress.g = progressInfo.g;
                        } else {
                            PatchLog.a(tag, "load progress info failed,newApkMergingFile is not existed");
                            result = false;
                        }
                        break;

                }
                if (result) {
                    PatchLog.a(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                }
            }
        } else {
            PatchLog.a(tag, "no last patch progress info");
        }

        if (!result) {
            deleteTempFiles();
        } else {
            report.S = 1;
        }

        return result;
    }


    /**
     * Copies the rest of the patch stream verbatim, so this must be the last read from
     * patchDataReader.
     */
    private boolean mergeCdfhAndEocdNew() {
        try {
            int len;
            while ((len = patchInfo.patchDataReader.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                patchInfo.mergingFile.b(byteBuffer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "mergeCdfhAndEocdNew falied," + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-36);
            return false;
        }
    }


    private boolean mergeCdfhAndEocd64() {
        try {
            int len;
            while ((len = patchInfo.patchDataReader.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                patchInfo.mergingFile.b(byteBuffer);
            }

            return true;
        } catch (Exception e) {
            if (isStopped())
                return false;

            e.printStackTrace();
            errMsg = "mergeCdfhAndEocd64 falied," + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-36);
            return false;
        }
    }


    /**
     * patchDataReader is read strictly in order: bsdiff records, compress records, diff length,
     * bspatch data, entries, then the tail. Moving a step misaligns every read after it.
     */
    private boolean patchMergeBsdiffV22() {
        PatchLog.a(tag, "begin to patchMergeBsdiffV2()");
        try {
            patchInfo.bsdiffRecords = patchInfo.patchDataReader.d();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -41;
            errMsg = "get bsdiffRecord error" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(errCode);
            return false;
        }

        patchInfo.inflateExecutor = new InflateExecutor(patchInfo.patchFileHeader.m);

        int addedEntryCount = 0;
        costTimer.c(2, 10001);

        PatchLog.a("cost analysis", "inflate begin,time = " + costTimer.b(2, 10001).d()); //耗时分析log
        if (!assembleOldData())
            return false;

        try {
            patchInfo.compressRecords = patchInfo.patchDataReader.a();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -53;
            errMsg = "get compressRecord error" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(errCode);
            return false;
        }

        try {
            if (patchInfo.inflateExecutor != null) {

                // When report.J is "0", the wait is limited to 300 s and a timeout gives -58;
                // otherwise the no-argument wait is used.
                if (report.J.equals("0")) {
                    if(!patchInfo.inflateExecutor.a(300L, TimeUnit.SECONDS)){
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchInfo.inflateExecutor.a();
                }

                // A stop returns true here. call() handles pause and cancel in its finally block,
                // not as a failure.
                if (isStopped())
                    return true;

                if (errCode != 0) {
                    reportPatchFailed();
                    return false;
                }

                patchInfo.bsdiffRecords.clear();
                patchInfo.ioPool.b();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            errMsg = "wait for inflateTaskExecutor error" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-54);
            return false;
        }

        costTimer.a(2, 10001);
        PatchLog.a("cost analysis", "inflate done,cost = " + costTimer.b(2, 10001).a()); //耗时分析log

        int diffFileLen = 0;
        try {

            diffFileLen = patchInfo.patchDataReader.readInt();
            if (diffFileLen < 0) {
                errMsg = "diffFileLen < 0";

                reportFailure(-1);
                return false;
            }
            report.q = diffFileLen;

        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "read diffFileLen error";
            reportFailure(-1);
            return false;
        }


        costTimer.c(2, 10003);

        // Stage below 2 runs bspatch. Stage 2 skips the diff data and replays the listener for
        // indexes 0..m-1, so deflate tasks are resubmitted or counted. Stage 3 only skips the
        // data.
        if (progress.g < 2) {

            patchInfo.inflateExecutor.a(patchInfo.patchFileHeader.m);
            try {
                patchInfo.bspatch = new Bspatch();
                patchInfo.bspatch.a(paths.d(), paths.b(), patchInfo.patchInputStream,
                        this.calcEntryOffsets(patchInfo.compressRecords), bspatchListener, progress);

                if (isStopped())
                    return true;
            } catch (Exception e) {
                if (!isStopped()) {
                    e.printStackTrace();
                    errMsg = "BspatchError:" + e.getClass().getName() + " " + PatchLog.a(e);
                    reportFailure(-47);
                } else
                    PatchLog.a(tag, "bspatch exit because of pause");

                return false;
            }

        } else if (progress.g == 2) {

            try {
                patchInfo.inflateExecutor.a(patchInfo.patchFileHeader.m);

                // The diff data must be consumed here so the entry reads that follow line up.
                patchInfo.patchInputStream.skip(diffFileLen);

                bspatchListener.a(patchInfo.patchFileHeader.m - 1);
                PatchLog.a(tag, "bspatch has been done,skip it");
            } catch (IOException e) {

                errMsg = "skip bspatch error";
                reportFailure(-1);
                e.printStackTrace();
                return false;

            }

        } else if (progress.g == 3) {
            try {
                PatchLog.a(tag, "bspatch has been done,skip it");
                patchInfo.patchInputStream.skip(diffFileLen);
                PatchLog.a(tag, "deflate has been done,skip it");
            } catch (IOException e) {
                errMsg = "skip deflate error";
                reportFailure(-1);
                e.printStackTrace();
                return false;
            }

        }

        // A listener failure during bspatch can set errCode without an exception.
        if (errCode != 0) {
            reportPatchFailed();
            return false;
        }

        try {
            patchInfo.oldApkStream = new RafStream(task.b);
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "new oldApk RafStream failed " + e.getClass().getName() + " " + PatchLog.a(e);
            if (e.getMessage() != null && e.getMessage().contains("base.apk") && e.getMessage().contains("open failed"))
                errCode = -40;
            else
                errCode = -45;
            reportFailure(errCode);
            return false;
        }

        costTimer.c(2, 10005);
        // Entry types: 0 directory, 1 data from the patch, 2 data from the old APK, 3 data left
        // for deflate output. Any other type gives -31.
        while (addedEntryCount < patchInfo.patchFileHeader.k) {
            if (isStopped()) {
                return false;
            }

            try {
                patchInfo.currentEntry = patchInfo.patchDataReader.e();
            } catch (Exception e) {
                errMsg = "getNextEntry64() failed " + e.getClass().getName() + " " + PatchLog.a(e);
                reportFailure(-15);
                e.printStackTrace();
                return false;
            }

            String entryFileName;
            try {
                entryFileName = new String(patchInfo.currentEntry.a.k, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                errMsg = "UnsupportedEncodingException when get entryFileName";
                reportFailure(-1);
                return false;
            }

            switch (patchInfo.currentEntry.c) {
                case 0: {
                    // 目录
                    if (!mergeDirEntryFromNew(entryFileName)) {
                        return false;
                    }
                }
                break;
                case 1: {
                    // 新包中的新添文件
                    if (!mergeEntryFromPatchV64(entryFileName)) {
                        return false;
                    }
                }
                break;
                case 2: {
                    // old_apk中文件
                    if (!mergeEntryFromOldApkV64(entryFileName)) {
                        return false;
                    }
                }
                break;
                case 3: {
                    if (!skipEntryFromPatch(entryFileName)) {
                        return false;
                    }
                }
                break;
                default: {
                    errMsg = "Unsupport fileDataType: " + patchInfo.currentEntry.c + ",entryFileName=" + entryFileName;
                    reportFailure(-31);
                    return false;
                }
            }
            addedEntryCount++;
        }

        if (!mergeCdfhAndEocd64()) {
            return false;
        }

        costTimer.a(2, 10005);
        PatchLog.a(tag, "finish to write new apk except deflated file , cost:" + costTimer.b(2, 10005).a());

        try {

            if (patchInfo.inflateExecutor != null) {
                // Deflate tasks may still be writing; wait for them (500 s when report.J is "0")
                // before ioPool.a() and the rename.
                if (report.J.equals("0")) {
                    if(!patchInfo.inflateExecutor.a(500L, TimeUnit.SECONDS)){
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchInfo.inflateExecutor.a();

                }
            }

            if (isStopped())
                return false;

            if (errCode != 0) {
                reportPatchFailed();
                return false;
            }

            patchInfo.ioPool.a();
        } catch (InterruptedException e) {
            errMsg = "deflateTaskExecutor.join() error:" + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(-1);
            e.printStackTrace();
            return false;
        }

        // Temp files are deleted only after the rename has succeeded.
        if (finishMerge()) {
            reportPatchSucceeded();
            PatchLog.d(tag, "patch succeed");
            deleteTempFiles();
            return true;
        } else
            return false;

    }

    /**
     * Reads entries until f() returns null, then copies the tail and renames. Entries up to the
     * saved count progress.h were written in an earlier run and are skipped.
     */
    private void runPatchV1() {
        procCode = 6;
        while (!isStopped()) {
            long currentTime = System.currentTimeMillis();
            try {
                patchInfo.entryHeader = patchInfo.patchDataReader.f();
            } catch (Exception e) {
                e.printStackTrace();
                reportFailure(-15);
                break;
            }

            if (patchInfo.entryHeader == null) {
                if (mergeCdfhAndEocdNew() && finishMerge()) {
                    PatchLog.d(tag, "patch succeed");
                    reportPatchSucceeded();
                }
                return;
            }

            String entryFileName;
            try {
                entryFileName = new String(patchInfo.entryHeader.a.k, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                entryFileName = "";
            }


            if (progress != null && progress.h > 0 && patchInfo.patchDataReader.b() <= progress.h) {
                if (!skipLastPatchEntry())
                    return;
                continue;
            }


            if (patchInfo.entryHeader.c == 0) {
                // 目录
                if (!mergeDirEntry(entryFileName)) {
                    reportFailure(-27);
                    break;
                }

            } else if (patchInfo.entryHeader.c == 1) {
                // 新包中的新添文件
                if (!mergeEntryFromPatch(entryFileName)) {
                    return;
                }
            } else if (patchInfo.entryHeader.c == 2) {
                // old_apk中文件
                if (!mergeEntryFromOldApkV2(entryFileName)) {
                    return;
                }
            } else {
                errMsg = "Unsupport fileDataType: " + patchInfo.entryHeader.c
                        + " DataSize: " + patchInfo.entryHeader.d + " HeaderSize: "
                        + patchInfo.entryHeader.a() + " curPosition:"
                        + patchInfo.patchDataReader.c()
                        + " " + entryFileName;

                reportFailure(-31);
                break;
            }


            if (!isStopped()) {
                recordProgress();
                // Saves every k/4 entries, except after the last one. Example: k = 100 saves after
                // entries 25, 50 and 75.
                if (patchInfo.patchDataReader.b() != patchInfo.patchFileHeader.k && patchInfo.patchDataReader.b() % (patchInfo.patchFileHeader.k / 4) == 0) {
                    notifyPatchProgress();

                    saveProgress();
                    PatchLog.a(tag, "Log when patch 1/4,cost:" + (System.currentTimeMillis() - currentTime) + "ms");
                }
            }

        }
    }


    /**
     * Synchronized with saveProgress, so a saved position and count always belong to the same
     * entry.
     */
    private synchronized void recordProgress(){
        progress.i = patchInfo.mergingFile.b();
        progress.h = this.patchInfo.patchDataReader.b();
    }

    /**
     * Called from worker threads and from call(). mergingFile.a() runs only after the store
     * accepted the progress. Returns false when anything is missing or the store rejects the
     * write; an exception gives -57.
     */
    private synchronized boolean saveProgress() {

        try {
            if (progressStore != null && progress != null && patchInfo != null && patchInfo.mergingFile != null && progressStore.a(progress)) {

                if (patchInfo != null && patchInfo.mergingFile != null)
                    this.patchInfo.mergingFile.a();

                if (progress.d == 32)
                    PatchLog.a(tag, "savePatchProgress success, algorithm=" + progress.d + " successEntryCount:" + progress.h + " successFilePosition:" +
                            progress.i);

                return true;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // progress save fail
            errMsg = "savePatchProgress failed" + e.getClass().getName() + ": " + PatchLog.a(e);
            reportFailure(-57);
        }

        return false;

    }

    /**
     * Always overwrites errCode, unlike mergeListener. Logging is suppressed once stopped, so
     * pause-induced errors stay quiet.
     */
    private void reportFailure(int code) {
        if(!isStopped())
            PatchLog.a(tag, "patchFailed errCode = "+code + " errMsg = "+errMsg);

        errCode = code;
        setStatus(8);   //失败状态

    }

    /**
     * Keeps the errCode already set by mergeListener.
     */
    private void reportPatchFailed() {
        if(!isStopped())
            PatchLog.a(tag, "patchFailed errCode = "+errCode + " errMsg = "+errMsg);

        setStatus(8);   //失败状态
    }

    private void reportPatchSucceeded() {
        patchSucceeded = true;
        errCode = 0;
        setStatus(7);  //成功状态
    }

    private boolean skipLastPatchEntry() {
        int code = -24;
        try {
            byte dataType = patchInfo.entryHeader.c;
            // Types 1, 3 and 4 carry data in the patch, and i() consumes it so the next header
            // read lines up.
            if (dataType == 1 || dataType == 3 || dataType == 4) {
                patchInfo.patchDataReader.i();
            }

            // At the last saved entry, the output moves to the saved position so new data
            // continues from there.
            if (patchInfo.patchDataReader.b() == progress.h) {
                //按参考成功偏移位置跳过，需要slide到当前位置，下面文件流填充会填充至该位置。
                code = -26;
                if (progress.i > 0) {
                    patchInfo.mergingFile.a((int) progress.i);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = "skipLastPatchEntryV2 failed: " + e.getClass().getName() + " " + PatchLog.a(e);
            reportFailure(code);
            return false;
        }

    }

    /**
     * Returns cumulative end offsets. Example: c = 10, 20, 5 gives 10, 30, 35. An empty list gives
     * an empty array.
     */
    public int[] calcEntryOffsets(List<EntryRecord> compressRecords) {
        int offsset[] = new int[compressRecords.size()];
        int dataOffset = 0;
        for (int i = 0; i < compressRecords.size(); i++) {
            dataOffset += compressRecords.get(i).c;
            offsset[i] = dataOffset;
        }

        return offsset;
    }


    public void setPatchingTaskCount(int taskCount) {
        // Ignored after success, so the report keeps the count from while patching.
        if (!patchSucceeded) {
            report.K = taskCount;
            PatchLog.a(tag + "-PatchingTask", "setPatchingTaskCount:" + taskCount);
        }
    }


    public ApkPatchCallable(PatchTask task, PatchCallback callback, ProgressStore patchProgressStore) {
        this.task = task;
        this.callback = callback;
        this.progressStore = patchProgressStore;
        this.tag = "ApkPatchCallable ~ " + task.a;
        this.progress = new PatchProgress(task.b, task.d.b(), task.c, task.f);
        this.paths = new PatchPaths(task.b, task.c);


        // The report comes from the manager, keyed by task.e, and is also linked to the patch
        // source through task.d.g.
        PatchReport reportRef = PatchReportManager.b().a(task.e);
        report = reportRef;
        reportRef.k = task.b;
        reportRef.l = task.c;
        if(task.d != null) {
            reportRef.m = task.d.b();
            task.d.g = reportRef;
        }

        this.costTimer = new CostTimer();
    }


    public void setStatus(int patchStatus) {
        progress.e = patchStatus;
    }

    //实际执行的bspath等数据合成，每一步的执行都需要进行canceled和paused状态的检查和错误状态检查
    @Override
    public Integer call() {

        long startTime = System.currentTimeMillis();
        procCode = 0;
        try {
            PatchLog.a(tag, "start patching");

            setStatus(2);
            notifyState();

            if (canceled) {

                PatchLog.a(tag, "canceling");
            } else if (paused) {
                PatchLog.a(tag, "pausing");
            } else {

                costTimer.c(2);
                procCode = 1;
                if (!isEnoughFreeSpace2()) {
                    PatchLog.e(tag, "isEnoughFreeSpace() == false");
                    reportFailure(-2);
                } else {

                    procCode = 2;

                    //断点续合成
                    if (!loadLastPatchProgress()) {
                        // A failed restore is not fatal; the stored progress is cleared and the
                        // run starts from scratch.
                        notifyPatchFailed();
                    }


                    procCode = 3;
                    if (!initPatchStreams()) {
                        PatchLog.b(tag, "apkPatchInfoInit() = false, " + errMsg);
                    } else if (!checkPatchHeader()) {
                        PatchLog.b(tag, "apkPatchInfoCheck() = false, " + errMsg);
                    } else {
                        procCode = 4;
                        if (patchInfo.patchFileHeader.c == 32) {
                            runPatchV1();
                        } else if (patchInfo.patchFileHeader.c == 64
                                || patchInfo.patchFileHeader.c == 128) {
                            patchMergeBsdiffV22();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();

            // Out-of-space errors get -59, so they stay distinct from generic failures (-1).
            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                reportFailure(-59);
            } else {
                reportFailure(-1);
            }
            errMsg = "proCode = " + procCode + " pause = " + paused + " cancel = " + canceled + " status: "+progress.e+" " + e.getClass().getName() + " " + PatchLog.a(e);
        } finally {
            try {
                // Success is checked first, so status 7 wins even if a pause or cancel flag was
                // set late. Cancel removes stored progress and files (errCode 1, status 6). Pause
                // waits for the executor and saves progress (errCode 2, status 4). The last branch
                // is failure.
                if (progress.e == 7) {//需要最先处理，修改状态

                    progressStore.a(task);
                } else if (canceled) {

                    progressStore.a(task);

                    FileUtils.a(paths.a());
                    deleteTempFiles();
                    errCode = 1;
                    setStatus(6);
                } else if (paused) {
                    PatchLog.a(tag, "finally,join");
                    if (patchInfo != null) {

                        if (patchInfo.inflateExecutor != null) {
                            patchInfo.inflateExecutor.d();
                        }
                    }
                    this.saveProgress();
                    errCode = 2;
                    setStatus(4);
                } else //失败
                {
                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space")) {
                        reportFailure(-59);
                    } else if (errCode != -2 &&
                            !checkOutputFiles()) {
                        reportFailure(-39);
                    }
                    deleteTempFiles();
                    notifyPatchFailed();
                }
            } catch (Throwable e) {
                PatchLog.b(tag, e.getClass().getName() + " " + PatchLog.a(e));
                e.printStackTrace();
            }

            try {
                // The report is filled asynchronously. It reads only the header and file sizes,
                // which releaseResources does not clear.
                costTimer.a(2);
                PatchFinishTask task = new PatchFinishTask(patchInfo);
                TaskDispatcher.a().a(task);
            } catch (Throwable ee) {
                ee.printStackTrace();
            }


            try {
                releaseResources();
            } catch (Throwable ee) {
                ee.printStackTrace();
            }
        }

        PatchLog.d(tag, "[patch finished] cost: " + (System.currentTimeMillis() - startTime)
                + " status = " + progress.e + " errCode = " + errCode + " errMsg = " + errMsg);

        return progress.e;

    }


    public void notifyState() {
        callback.onApkPatchState(task, progress.e, errCode, errMsg);
    }

    /**
     * Ignored once stopped. Shutting down the executor, stopping bspatch and closing the patch and
     * old-APK streams makes blocking work on the patch thread end. That thread then sees
     * isStopped() and exits quietly.
     */
    public void pause() {
        PatchLog.a(tag, "pause");
        if (isStopped()) {
            PatchLog.d(tag, "ignore pause, stop request is running, status: "+progress.e);
            return;
        }
        paused = true;
        setStatus(3);
        notifyState();

        if (patchInfo != null && patchInfo.inflateExecutor != null) {
            //执行中断
            patchInfo.inflateExecutor.shutdown();
        }

        if (patchInfo != null && patchInfo.bspatch != null)
            patchInfo.bspatch.a();



        try {
            task.d.close();
        } catch (IOException e) {
            e.printStackTrace();
            PatchLog.e(tag, "pause, task.patchInputStream close failed");
        }

        try {
            if (patchInfo != null && patchInfo.oldApk != null) {
                patchInfo.oldApk.a();
                patchInfo.oldApk = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            PatchLog.e(tag, "pause, apkPatchInfo.oldApk close failed");
        }
    }

    public boolean isStopped() {
        return paused || canceled;
    }

}
