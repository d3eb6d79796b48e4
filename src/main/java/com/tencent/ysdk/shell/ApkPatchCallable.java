/*
 * Builds a new APK from the installed APK and a gzip-compressed patch stream, as a Callable whose
 * result is the final value of progress.status. call() checks free space, restores or discards
 * saved progress, opens the streams and checks the header, then runs by the header's algorithm.
 * Algorithm 32 copies entries one after another from the patch or the old APK. Algorithms 64 and
 * 128 run staged work: BsdiffTask and DeflateTask objects on InflateExecutor, bspatch driven
 * through bspatchListener, and the main loop writing headers and copied data; the listeners update
 * the shared PatchProgress and save it so a later run can resume. The paused and canceled flags
 * are checked between steps, and the finally block in call() picks cleanup from the status and
 * flags, hands the report to TaskDispatcher and then releases resources.
 */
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
 * Merges the installed APK and a gzip patch (task.patchInputStream) into the file at
 * task.newApkPath, and returns the final value of progress.status. The status values set here are:
 * 2 started, 3 pause requested, 4 paused, 6 canceled, 7 succeeded, 8 failed. Header algorithm 32
 * runs runPatchV1; 64 and 128 run patchMergeBsdiffV2. Both can resume from progress saved in
 * progressStore.
 */
public class ApkPatchCallable implements Callable<Integer> {
    /**
     * The public task supplies the paths, the algorithm used for the free-space check, the report
     * key and the patch source (task.patchInputStream), whose offsets, path and total size also
     * appear in reports and error messages.
     */
    public final PatchTask task;
    /**
     * Obtained from PatchReportManager in the constructor; header values are written into it as
     * soon as they are read, and fillPatchReport completes it at the end of the run.
     */
    public PatchReport report = null;
    /**
     * Records are keyed by (2, code). fillPatchReport reads 10006 as tempFileCost, 10001 as
     * inflate, 10003 as bspatch, 10004 as deflate and 10005 as writeEntriesCost; the key 2 alone
     * spans the whole run and gives startTime and finishTime.
     */
    private CostTimer costTimer = null;
    private final PatchCallback callback;
    private final String tag;
    private final PatchProgress progress;
    private final PatchPaths paths;
    private final ProgressStore progressStore;
    /**
     * pause() sets this and tasks on InflateExecutor read it through isStopped(), so it is
     * volatile to make each write visible to the thread running call().
     */
    private volatile boolean paused;
    /**
     * Read by isStopped() and by the finally block of call(); when it is set there, the run is
     * treated as canceled: saved progress is removed and every temp file is deleted.
     */
    private volatile boolean canceled;
    /**
     * 0 means no failure so far. reportFailure writes negative codes, the finally block writes 1
     * for cancel and 2 for pause, and reportPatchSucceeded resets it to 0. Task callbacks write it
     * too, hence volatile.
     */
    private volatile int errCode;
    /**
     * Set only on success; after that setPatchingTaskCount no longer changes the report.
     */
    private boolean patchSucceeded = false;
    /**
     * Most failure paths set this before calling reportFailure so the log line there includes it;
     * it ends up in report.errMsg, with null turned into an empty string.
     */
    private String errMsg = "";
    /**
     * Null until initPatchStreams runs, so the finally block, fillPatchReport and pause() all test
     * it before use.
     */
    private ApkPatchInfo patchInfo;
    /**
     * One buffer shared by every copy loop on the calling thread; each loop asks for at most 8196
     * bytes so reads always fit. releaseResources sets it to null, so no merge step may run after
     * that.
     */
    private byte buffer[] = new byte[8196];
    /**
     * Wraps the same array, so bytes read into buffer are written by setting the limit to the
     * count read after clear() resets the position to 0.
     */
    private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    /**
     * Marks how far call() got (0 to 4, then 6 in runPatchV1); it is only used in error messages
     * built by call() and checkOutputFiles.
     */
    private int procCode;
    /**
     * finishMerge tries the rename at i = 0, 1, 2 and 3 and gives up only when the attempt at i ==
     * 3 fails, so there are up to four attempts.
     */
    private static final int MAX_RETRY_TIMES = 3;


    /**
     * Attached to every BsdiffTask and DeflateTask; its methods are called by those tasks as they
     * finish or fail, and they write the shared progress fields.
     */
    private MergeListener mergeListener = new MergeListener() {
        @Override
        public void onTaskFailed(int code, String msg) {
            // Only the first failure is recorded: while errCode is non-zero or the run is stopped,
            // later failures are dropped, so errMsg keeps the first cause.
            if (!isStopped()) {
                if (errCode == 0) {
                    errCode = code;
                    errMsg = msg;
                    // Stopping bspatch and calling shutdownNow end the remaining work early;
                    // patchMergeBsdiffV2 then finds errCode non-zero after its waits and reports
                    // failure.
                    if (patchInfo.bspatch != null)
                        patchInfo.bspatch.stop();
                    if (patchInfo.inflateExecutor != null)
                        patchInfo.inflateExecutor.shutdownNow();

                    PatchLog.e(tag, msg);
                    reportPatchFailed();
                }
            }
        }

        @Override
        public void onDeflateProgress(int deflateTaskCompletedCount) {
            // The saved deflatedCount lets a resumed run count, rather than resubmit, the deflate
            // tasks up to this number in onEntryPatched.
            progress.deflatedCount = deflateTaskCompletedCount;
            // When the completed count reaches the header's bsdiffRecordCount, every deflate task
            // is done. progress.stage moves to 3 and is saved, so a resume skips bspatch and
            // deflate.
            if (deflateTaskCompletedCount == patchInfo.patchFileHeader.bsdiffRecordCount) {
                progress.stage = 3;
                // Closes the deflate timer that onEntryPatched starts when it first runs
                // (lastIndex == -1).
                costTimer.stop(2, 10004);
                if (costTimer.getRecord(2, 10004) != null) {
                    PatchLog.d("cost analysis", "deflate done,cost = " + costTimer.getRecord(2, 10004).getCost()); //耗时分析log
                }

                //task已经全部执行完毕
                saveProgress();
            }

        }

        @Override
        public void onAssembleProgress(int assembledCount) {

            // The saved assembledCount is what assembleOldData compares against to skip tasks
            // already done on a resumed run.
            progress.assembledCount = assembledCount;

            // When all bsdiffRecordCount assembly tasks are done, progress.stage moves to 1. On
            // resume, assembleOldData then skips its work.
            if (assembledCount == patchInfo.patchFileHeader.bsdiffRecordCount) {
                progress.stage = 1;
                saveProgress();
            }
        }
    };


    /**
     * Called by Bspatch.patch as it writes new entry data; on a stage-2 resume patchMergeBsdiffV2
     * calls onEntryPatched once with the last index. lastIndex and dataOffset persist between
     * calls.
     */
    private BspatchListener bspatchListener = new BspatchListener() {
        // -1 means no entry has been reported yet; the first call starts the deflate timer.
        int lastIndex = -1;
        // Running start offset of the next record's uncompressed data, that is the sum of
        // uncompressedSize over all earlier records.
        int dataOffset = 0;

        @Override
        public void onEntryPatched(int index) {
            if (lastIndex == -1) {
                costTimer.start(2, 10004);
                PatchLog.d("cost analysis", "deflate begin,time = " + costTimer.getRecord(2, 10004).getStartTime());
            }

            //遍历新apk每个entry的压缩信息
            int i = lastIndex + 1;
            // Handles every record from lastIndex + 1 up to index, so an index that jumps ahead
            // still gets one task per record. Example: lastIndex 2 and index 5 handle records 3, 4
            // and 5.
            while (i <= index) {
                EntryRecord record = patchInfo.compressRecords.get(i);
                int uncompressedLen = record.uncompressedSize;
                i++;

                //只有deflate数量超过之前已完成的task数量，才提交deflate task
                if (i > progress.deflatedCount) {
                    // Each task gets the running dataOffset together with the record's own offset,
                    // level, sizes, crc and method, and shares the run's IoPool and mergeListener.
                    EntryTask deflateTask = new DeflateTask(paths, dataOffset, record.offset, record.level, uncompressedLen, record.compressedSize, record.crc, record.method);
                    deflateTask.setIoPool(patchInfo.ioPool);
                    deflateTask.setMergeListener(mergeListener);
                    try {
                        patchInfo.inflateExecutor.execute(deflateTask);
                    } catch (OutOfMemoryError e) {
                        String errorMsg = "deflate OOM," + PatchLog.getStackTraceString(e);
                        mergeListener.onTaskFailed(-60, errorMsg);
                    }
                } else {
                    //deflate task已成功执行，无需再次提交，累加数量即可。
                    patchInfo.inflateExecutor.countSkippedTask();
                }

                // dataOffset advances for skipped records as well, so later records keep the same
                // offsets as in the run that wrote them.
                dataOffset += uncompressedLen;
            }

            lastIndex = index;
        }

        // Records bspatch progress and returns what saveProgress returns at the save points, so a
        // failed save reaches Bspatch as false; at every other point it returns true.
        @Override
        public boolean onProgress(int hasReadLength, int totalLength, int totalDiffInfoSize, int totalCompressInfoSize) {

            //设置进度信息
            progress.hasReadLength = hasReadLength;
            progress.totalDiffInfoSize = totalDiffInfoSize;
            progress.totalCompressInfoSize = totalCompressInfoSize;

            // Saves only on an exact match with integer-divided thirds. Example: totalLength 900
            // saves at 300, 600 and 900.
            if (hasReadLength == totalLength / 3) {
                return saveProgress();
            } else if (hasReadLength == totalLength / 3 * 2) {
                return saveProgress();
            } else if (hasReadLength == totalLength) {
                // Input fully read: progress.stage moves to 2, the size of the new entry file goes
                // into the report, and the old entry file is deleted, as deleteTempFiles does.
                progress.stage = 2;
                costTimer.stop(2, 10003);
                // The new entry file size is truncated to int for the report.
                report.newEntryFileSize = (int) new File(paths.getNewEntryFilePath()).length();
                FileUtils.delete(paths.getOldEntryFilePath());
                PatchLog.d("cost analysis", "bspatch done,cost = " + costTimer.getRecord(2, 10003).getCost()); //耗时分析log
                return saveProgress();
            }

            return true;
        }


    };


    /**
     * Holds everything opened for one run. oldApk is used only by algorithm 32; oldApkStream,
     * ioPool, inflateExecutor and bspatch only by 64 and 128. releaseResources closes what is
     * present.
     */
    static class ApkPatchInfo {
        /**
         * The gzip-decompressing wrapper around task.patchInputStream; both patchDataReader and
         * Bspatch read from it.
         */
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
        /**
         * Kept so that pause() and mergeListener can stop a patch that is running.
         */
        Bspatch bspatch;
        /**
         * Set only as the last step of initPatchStreams, after the output stream opened;
         * checkOutputFiles reads it.
         */
        boolean outputReady;
    }

    /**
     * Runs fillPatchReport on TaskDispatcher after call() ends; any exception there is only
     * printed, so building the report cannot change the result.
     */
    private class PatchFinishTask implements Runnable {
        private ApkPatchInfo patchInfo;


        PatchFinishTask(ApkPatchInfo apkPatchInfo) {
            patchInfo = apkPatchInfo;
        }

        /**
         * The ApkPatchInfo is captured when the task is created; releaseResources, which runs
         * right after it is queued, closes streams but leaves the header fields read here.
         */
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
     * Copies the timer records into the report, fills several fields only when they are not
     * already positive, adds errCode and errMsg, then submits the report to PatchReportManager.
     */
    private void fillPatchReport(ApkPatchInfo patchInfo) {
        PatchReport patchReport = report;
        // Any record may be null when its stage never started, so each one is checked before use.
        TimeRecord timeRecord = costTimer.getRecord(2);
        if (timeRecord != null) {
            patchReport.startTime = timeRecord.getStartTime();
            patchReport.finishTime = timeRecord.getEndTime();
        }

        timeRecord = costTimer.getRecord(2, 10006);
        if (timeRecord != null) {
            patchReport.tempFileCost = timeRecord.getCost();
        }
        timeRecord = costTimer.getRecord(2, 10001);
        if (timeRecord != null) {
            patchReport.inflateCost = timeRecord.getCost();
            patchReport.inflateStartTime = timeRecord.getStartTime();
        }
        timeRecord = costTimer.getRecord(2, 10003);
        if (timeRecord != null) {
            patchReport.bspatchCost = timeRecord.getCost();
        }
        timeRecord = costTimer.getRecord(2, 10004);
        if (timeRecord != null) {
            patchReport.deflateStartTime = timeRecord.getStartTime();
            patchReport.deflateCost = timeRecord.getCost();
        }
        timeRecord = costTimer.getRecord(2, 10005);
        if (timeRecord != null) {
            patchReport.writeEntriesCost = timeRecord.getCost();
        }


        // endTime and patchReadSize keep any positive value already set; otherwise they fall back
        // to values derived here.
        if (patchReport.endTime <= 0) {
            patchReport.endTime = patchReport.finishTime;
        }
        // Bytes consumed from the raw patch source. Example: startOffset 0 and currentOffset 5000
        // give 5000.
        if (patchReport.patchReadSize <= 0) {
            PatchSource patchSource = task.patchInputStream;
            patchReport.patchReadSize = patchSource.currentOffset - patchSource.startOffset;
        }

        // The saved count minus one, matching report.resumedEntry. Example: 10 gives 9. Only the
        // algorithm-32 path updates successEntryCount.
        patchReport.successEntryCount = progress.successEntryCount - 1;

        // patchInfo or its header is null when initPatchStreams failed early, and entryCount is
        // then 0.
        if (patchInfo != null && patchInfo.patchFileHeader != null) {
            patchReport.entryCount = patchInfo.patchFileHeader.entryCount;
        } else {
            patchReport.entryCount = 0;
        }

        try {
            if (patchInfo != null && patchInfo.patchFileHeader != null && patchInfo.patchFileHeader.versionName != null) {
                // versionName holds raw header bytes decoded as UTF-8; a missing name becomes an
                // empty string.
                patchReport.versionName = new String(patchInfo.patchFileHeader.versionName, "UTF-8");
            } else {
                patchReport.versionName = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        patchReport.oldApkSize = new File(task.oldApkPath).length(); //旧包APK大小
        // A size that differs from the patch file on disk is only logged; the next check replaces
        // it only when it is 0 or less.
        if (patchReport.patchSize != new File(task.patchInputStream.getPath()).length()){
            PatchLog.e(tag, "mPatchSize: " + patchReport.patchSize + " " + new File(task.patchInputStream.getPath()).length());
        }
        // File.length() is 0 for a file that does not exist, so a missing file leaves the size at
        // 0.
        if (patchReport.patchSize <= 0) {
            patchReport.patchSize = new File(task.patchInputStream.getPath()).length();  //Patch文件大小
        }

        if (patchReport.newApkSize <= 0) {
            patchReport.newApkSize = new File(task.newApkPath).length(); //合成APK大小
        }

        // errCode goes through unchanged; reportCode folds every negative code into 3.
        patchReport.errCode = errCode; //patch接口错误码
        // Example: -28 gives reportCode 3, while 1 (canceled) and 2 (paused) stay as they are.
        patchReport.reportCode = errCode < 0 ? 3 : errCode;  //上报日志错误码

        patchReport.errMsg = errMsg != null ? errMsg : "";

        PatchLog.i(tag, patchReport.toString());

        PatchReportManager.getInstance().submitReport(patchReport);
    }

    /**
     * Applies three checks in order and stops at the first that fails: signature, then a
     * versionCode of at most 3, then the algorithm mask. A failure stores its message, reports -6,
     * -7 or -8 and returns false.
     */
    private boolean checkPatchHeader() {
        // 0xe0 is 32 + 64 + 128, so any value with one of those bits set passes, such as 96;
        // call() still dispatches only on exactly 32, 64 or 128.
        int code = 0;
        if (patchInfo.patchFileHeader.signature != 61680) {
            errMsg = "patch file signature wrong, pfh.signature = " + patchInfo.patchFileHeader.signature + " HEADSIGNATURE: 61680";
            code = -6;
        } else if (patchInfo.patchFileHeader.versionCode > 3) {
            errMsg = "patch file version not support, pfh.versionCode = " + patchInfo.patchFileHeader.versionCode;
            code = -7;
        } else if ((patchInfo.patchFileHeader.patchAlgorithm & 0xe0) == 0) {
            errMsg = "patchAlorithms not support: " + patchInfo.patchFileHeader.patchAlgorithm;
            code = -8;
        } else {
            return true;
        }

        reportFailure(code);
        return false;
    }


    /**
     * Writes the local file header. When bit 3 (value 8) of its flags is set, it also writes the
     * data descriptor, matching the ZIP flag for a trailing data descriptor. This method does not
     * report failure; runPatchV1 reports -27.
     */
    private boolean mergeDirEntry(String fileName) {
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.entryHeader.localFileHeader);
            if ((patchInfo.entryHeader.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.entryHeader.dataDescriptor);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);
            return false;
        }
    }


    /**
     * Opens, in order, the gzip stream, the header, the patch flag, the algorithm-specific
     * resources and finally the output stream. Each step reports its own code and returns false;
     * patchInfo is assigned first, so releaseResources closes whatever did open.
     */
    private boolean initPatchStreams() {
        patchInfo = new ApkPatchInfo();
        try {
            // The GZIPInputStream constructor reads the gzip header, which is why opening can
            // already fail here with -37.
            patchInfo.patchInputStream = new GzipStream(new GZIPInputStream(task.patchInputStream, 8192));
            patchInfo.patchDataReader = new PatchDataReader(patchInfo.patchInputStream);
        } catch (IOException e) {
            e.printStackTrace();

            errMsg = "makeGzipIs falied:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-37);
            return false;
        }


        try {
            patchInfo.patchFileHeader = patchInfo.patchDataReader.getPatchFileHeader();
            // Header values go into the report right away so that a failure later in the run still
            // reports the algorithm and the sizes.
            report.algorithm = patchInfo.patchFileHeader.patchAlgorithm;//合成算法
            report.bsdiffRecordCount = patchInfo.patchFileHeader.bsdiffRecordCount;
            report.oldEntryFileSize = patchInfo.patchFileHeader.oldEntryFileSize;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "getPatchFileHeader() falied:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-5);
            return false;
        }

        try {
            patchInfo.patchFlag = patchInfo.patchDataReader.getPatchFlag();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "getPatchFlag() falied:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-33);
            return false;
        }


        // Only algorithm 32 reads the old APK by entry name; 64 and 128 open it later as a
        // RafStream.
        if (patchInfo.patchFileHeader.patchAlgorithm == 32) {
            try {
                patchInfo.oldApk = new OldApkReader(task.oldApkPath);
            } catch (Throwable e) {

                e.printStackTrace();
                errMsg = "failed to decode oldApk: " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                // A message naming base.apk with "open failed" gives -40, separate from other
                // decode failures (-4).
                if (e.getMessage() != null && e.getMessage().contains("base.apk") && e.getMessage().contains("open failed"))
                    reportFailure(-40);
                else
                    reportFailure(-4);

                return false;
            }
        }


        if (patchInfo.patchFileHeader.patchAlgorithm == 64 ||
                patchInfo.patchFileHeader.patchAlgorithm == 128) {
            costTimer.start(2, 10006);


            try {
                // The merging APK is created with the header's newApkSize; creating both files is
                // timed as 10006.
                FileUtils.createFile(paths.getMergingApkPath(), patchInfo.patchFileHeader.newApkSize);

                // The old entry file is created only before stage 1. After a resume past assembly,
                // the existing file is kept.
                if (progress.stage < 1) {
                    FileUtils.createFile(paths.getOldEntryFilePath(), patchInfo.patchFileHeader.oldEntryFileSize);
                }
            } catch (IOException e) {
                reportFailure(-55);
                errMsg = "failed to create temp file: " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                return false;
            }



            // tempFileCost therefore covers only the creation of these files.
            costTimer.stop(2, 10006);

            try {
                // A FileNotFoundException whose message names base.apk gives -40; any other
                // failure gives -56.
                patchInfo.ioPool = new IoPool(paths);
            } catch (Throwable e) {
                e.printStackTrace();
                if ((e instanceof FileNotFoundException) && e.getMessage().contains("base.apk"))
                    reportFailure(-40);
                else {
                    errMsg = "failed to new IOPool: " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                    reportFailure(-56);
                }

                return false;
            }
        }

        try {
            // Opened for every algorithm; a failure here gives -3 and leaves outputReady false.
            patchInfo.mergingFile = new OldApkOutputStream(paths.getMergingApkPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errMsg = "new ApkOutputStream(mergingApkPath) falied, mergingApkPath = " + paths.getMergingApkPath();
            reportFailure(-3);
            return false;
        }

        // checkOutputFiles reads this flag to tell whether the output stage was reached.
        patchInfo.outputReady = true;
        return true;
    }


    /**
     * The algorithm-64/128 form of mergeDirEntry: it reads from currentEntry and reports -27
     * itself.
     */
    private boolean mergeDirEntryFromNew(String fileName) {
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.currentEntry.localFileHeader);
            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.currentEntry.dataDescriptor);

            return true;
        } catch (Exception e) {
            // Once pause() has closed the patch stream and stopped work, I/O errors are expected,
            // so they are neither reported nor logged.
            if (isStopped())
                return false;

            errMsg = "mergeDirEntry failed, fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);
            reportFailure(-27);

            e.printStackTrace();
            return false;
        }
    }


    /**
     * Closes each resource inside its own try so that one failure does not skip the rest, and
     * nulls each reference so a second call does nothing.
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
                    patchInfo.oldApk.close();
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
            // Here the executor gets shutdown(), while failures use shutdownNow().
            if (patchInfo.inflateExecutor != null && !patchInfo.inflateExecutor.isShutdown())
                patchInfo.inflateExecutor.shutdown();

            // closeAll releases every file IoPool holds, including any not already closed by
            // closeAssembleFiles or closeDeflateFiles.
            if (patchInfo.ioPool != null)
                patchInfo.ioPool.closeAll();

            // The copy buffers go as well, so this must stay the last step that touches patchInfo
            // in call().
            buffer = null;
            byteBuffer = null;
        }
    }


    /**
     * Writes the header, then advances the output by the entry's data size instead of writing the
     * data. The size comes from the data descriptor when bit 3 is set, otherwise from
     * the local file header.
     */
    private boolean skipEntryFromPatch(String fileName) {
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.currentEntry.localFileHeader);

            int dataSize = patchInfo.currentEntry.localFileHeader.compressedSize;
            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8) {
                dataSize = patchInfo.currentEntry.dataDescriptor.compressedSize;
            }

            // skipBytes moves the output forward by dataSize, so every later entry is written at
            // the same offset it would have if the data had been copied.
            patchInfo.mergingFile.skipBytes(dataSize);

            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.currentEntry.dataDescriptor);
            return true;

        } catch (Exception e) {
            if (isStopped())
                return false;

            e.printStackTrace();
            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);
            reportFailure(-44);
            return false;

        }
    }

    /**
     * Submits one BsdiffTask per record, so the executor's count must reach the header's
     * bsdiffRecordCount. Tasks already finished (count at or below progress.assembledCount) and,
     * after stage 1, all tasks are only counted.
     */
    private boolean assembleOldData() {

        // Runs before bspatch: each record becomes one BsdiffTask reading from the record's
        // oldOffset, and srcOffset places it in the old entry file.
        try {
            //节点信息来源于progress，判断旧数据是否已组装
            if (progress.stage >= 1) {
                for (int i = 0; i < patchInfo.patchFileHeader.bsdiffRecordCount; i++) {
                    //已经执行过的task需要累加执行数量
                    patchInfo.inflateExecutor.countSkippedTask();
                }
                PatchLog.d(tag, "assembleOldData has been done,skip it");
                return true;
            }

            int srcOffset = 0;
            int i = 0;
            // i is incremented before the check, so it is the 1-based number of the record.
            // Example: assembledCount 3 counts records 1 to 3 and submits from record 4 on.
            while (i < patchInfo.patchFileHeader.bsdiffRecordCount) {
                //遍历新包的每个需要patch的entry的信息
                BsdiffRecord bsdiffRecord = patchInfo.bsdiffRecords.get(i);
                i++;

                //只有task数量超过之前已完成的task数量，才提交task
                if (i > progress.assembledCount) {
                    BsdiffTask bsdiffTask = new BsdiffTask(bsdiffRecord.oldOffset, srcOffset, bsdiffRecord.method, bsdiffRecord.compressedSize,
                            bsdiffRecord.uncompressedSize);
                    bsdiffTask.setIoPool(patchInfo.ioPool);
                    bsdiffTask.setMergeListener(mergeListener);
                    patchInfo.inflateExecutor.execute(bsdiffTask);
                } else {
                    //该entry的task已经执行过，无需再次提交，累加执行数即可。
                    patchInfo.inflateExecutor.countSkippedTask();
                }
                // srcOffset advances for counted records too. Example: sizes 100, 40 give offsets 0
                // and 100.
                srcOffset += bsdiffRecord.uncompressedSize;
            }

        } catch (Throwable e) {
            // A RejectedExecutionException means the executor was already shut down by pause() or
            // a failure, which has set the status already, so nothing is reported.
            if (!(e instanceof RejectedExecutionException)) {
                e.printStackTrace();
                errMsg = "assemble old data failed:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                reportFailure(-42);
            }
            return false;
        }
        return true;
    }


    /**
     * Algorithm 32: writes the header, then copies the entry's data from the old APK, found by
     * name. code records the step reached for innerErrorCode in errMsg.
     */
    private boolean mergeEntryFromOldApkV2(String fileName) {
        int code = -1;
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.entryHeader.localFileHeader);
            code = -2;
            int oldEntrySize = patchInfo.oldApk.getEntrySize(fileName);

            // An entry of size 0 copies nothing, and only the data descriptor may follow the
            // header.
            if (oldEntrySize > 0) {
                code = -3;
                int oldEntryPosition = patchInfo.oldApk.getEntryDataOffset(fileName);
                code = -4;
                patchInfo.oldApk.stream.seek(oldEntryPosition);

                int alreadyWrite = 0;
                while (alreadyWrite < oldEntrySize) {
                    // Example: a 20000-byte entry is read as 8196, 8196 and 3608 bytes.
                    int needWriteSize = Math.min(8196, oldEntrySize - alreadyWrite);
                    code = -5;
                    int hasWriteSize = patchInfo.oldApk.stream.read(buffer, 0, needWriteSize);

                    if (hasWriteSize > 0) {
                        byteBuffer.clear();
                        byteBuffer.limit(hasWriteSize);
                        code = -6;
                        patchInfo.mergingFile.write(byteBuffer);

                        // 将所有的这个 local_file_header 读完
                        alreadyWrite += hasWriteSize;
                    } else {
                        // A read returning 0 or less before the size is reached ends the copy with
                        // EOFException, which reports -34.
                        throw new EOFException("old APK ends before " + oldEntrySize + " bytes of " + fileName);
                    }
                }
            }

            if ((patchInfo.entryHeader.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.entryHeader.dataDescriptor);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            int errorCode;
            // A FileNotFoundException naming base.apk gives -40; every other error gives -34.
            if (e instanceof FileNotFoundException && e.getMessage().contains("base.apk"))
                errorCode = -40;
            else
                errorCode = -34;

            reportFailure(errorCode);

            errMsg = "mergeEntryFromOldApkV2 failed, innerErrorCode = " + code +
                    " fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);

            return false;
        }
    }


    /**
     * Algorithm 64/128: copies oldDataLength bytes from oldDataOffset in the old APK. setLimit
     * makes the stream stop at that length, so read(buffer) returns 0 or less once the entry is
     * copied.
     */
    private boolean mergeEntryFromOldApkV64(String fileName) {
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.currentEntry.localFileHeader);

            //旧的Apk文件流读取
            patchInfo.oldApkStream.seek(patchInfo.currentEntry.oldDataOffset);
            // Example: offset 1000 and length 20000 give reads of 8196, 8196 and 3608 bytes from
            // position 1000.
            patchInfo.oldApkStream.setLimit(patchInfo.currentEntry.oldDataLength);

            int len;
            int copied = 0;
            while ((len = patchInfo.oldApkStream.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                //新的Apk文件流写入更新
                patchInfo.mergingFile.write(byteBuffer);
                copied += len;
            }
            // A short copy means the old APK ended early; this throws into the catch, which
            // reports -34 unless stopped.
            if (copied < patchInfo.currentEntry.oldDataLength)
                throw new EOFException("old APK ends before " + patchInfo.currentEntry.oldDataLength + " bytes of " + fileName);

            //写入文件描述附加数据
            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.currentEntry.dataDescriptor);
            return true;
        } catch (Exception e) {

            if (isStopped())
                return false;

            reportFailure(-34);

            errMsg = "mergeEntryFromOldApkV64 failed, innerErrorCode = fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);

            return false;
        }
    }

    /**
     * Returns false when the run reached the output stage (outputReady) and the merging APK is
     * missing and empty; call() then reports -39. Otherwise it returns false only when the patch
     * file has disappeared.
     */
    private boolean checkOutputFiles() {
        File newApkFile = new File(paths.getMergingApkPath());
        // Passing here covers a run that never opened its output, or a merging APK that still
        // exists or has data.
        if (this.patchInfo == null || !this.patchInfo.outputReady || newApkFile.exists() || newApkFile.length() > 0) {
            File patchFile = new File(task.patchInputStream.getPath());
            // File.length() is 0 for a missing file, so this is true only when the patch file no
            // longer exists; errMsg then records the offset, procCode and both flags.
            if (!patchFile.exists() && patchFile.length() <= 0) {
                errMsg = "patch not exists:" + task.patchInputStream.currentOffset + "," + procCode + "," + canceled + "," + paused + "," + errMsg;
                return false;
            }
            return true;
        }
        // The message records the merging APK's state and path for the report.
        errMsg = "newApkFile.exists(): " + newApkFile.exists() + " length: " + newApkFile.length() + " " + paths.getMergingApkPath();
        return false;
    }

    /**
     * Algorithm 32: copies entry data from the patch until readEntryData returns 0 or less. code
     * records the step reached; EOFException replaces errMsg with the patch's totalSize.
     */
    private boolean mergeEntryFromPatch(String fileName) {
        int code = -1;
        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.entryHeader.localFileHeader);
            code = -2;
            int len;

            // A pause ends the loop early and the method still returns true; runPatchV1 then skips
            // recordProgress because isStopped() is true.
            while ((!isStopped()) && (len = patchInfo.patchDataReader.readEntryData(buffer, 0, 8196)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                code = -3;
                patchInfo.mergingFile.write(byteBuffer);
                code = -4;
            }

            if ((patchInfo.entryHeader.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.entryHeader.dataDescriptor);
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = "mergeEntryFromPatch failed, innerErrorCode = " + code +
                    " fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);

            if (e instanceof EOFException) {
                errMsg = "mergeEntryFromPatch EOF,fileName = " + fileName
                        + ",totalPatchSize=" + task.patchInputStream.totalSize;
            }


            // Every failure here reports -28, even while stopped.
            reportFailure(-28);
            return false;
        }
    }

    /**
     * Deletes the saved progress for this task, so the next run starts from the beginning.
     */
    private void clearPatchProgress() {
        progressStore.remove(task);
    }


    /**
     * Algorithm 64/128: copies exactly the entry's data size from the patch stream to the output.
     */
    private boolean mergeEntryFromPatchV64(String fileName) {

        try {
            patchInfo.mergingFile.writeLocalFileHeader(patchInfo.currentEntry.localFileHeader);

            // The size comes from the data descriptor when bit 3 is set, as in skipEntryFromPatch.
            int dataSize = patchInfo.currentEntry.localFileHeader.compressedSize;
            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8) {
                dataSize = patchInfo.currentEntry.dataDescriptor.compressedSize;
            }

            int readTotalSize = 0;
            int readLen = 0;
            // Example: dataSize 20000 asks for 8196, 8196 and 3608 bytes; readTotalSize grows by
            // what each read actually returned.
            while (readTotalSize < dataSize) {
                readLen = Math.min(8196, dataSize - readTotalSize);
                int actualReadLen = patchInfo.patchDataReader.read(buffer, 0, readLen);
                byteBuffer.clear();
                // A negative read result makes limit() throw, which ends in the catch and reports
                // -28 unless stopped.
                byteBuffer.limit(actualReadLen);
                patchInfo.mergingFile.write(byteBuffer);
                readTotalSize += actualReadLen;
            }

            if ((patchInfo.currentEntry.localFileHeader.flags & (1 << 3)) == 8)
                patchInfo.mergingFile.writeDataDescriptor(patchInfo.currentEntry.dataDescriptor);


            return true;


        } catch (Exception e) {

            if (isStopped())
                return false;

            e.printStackTrace();

            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + fileName + " ," + PatchLog.getStackTraceString(e);

            reportFailure(-28);
            return false;
        }
    }

    /**
     * Includes the merging APK. The success path calls this only after finishMerge has moved that
     * file to task.newApkPath.
     */
    private void deleteTempFiles() {
        FileUtils.delete(paths.getOldEntryFilePath());
        FileUtils.delete(paths.getNewEntryFilePath());
        FileUtils.delete(paths.getMergingApkPath());
    }

    /**
     * Flushes and closes the merging APK, then renames it to task.newApkPath. The flush failing
     * gives -21 and the close failing gives -22.
     */
    private boolean finishMerge() {
        int code = -21;
        try {
            patchInfo.mergingFile.flush();
            code = code - 1;

            // mergingFile is set to null once closed, so releaseResources does not close it a
            // second time.
            patchInfo.mergingFile.close();
            patchInfo.mergingFile = null;

            // Each failed rename moves on to the next attempt; see MAX_RETRY_TIMES for the count.
            for (int i = 0; !FileUtils.rename(paths.getMergingApkPath(), task.newApkPath); i++) {
                if (i == MAX_RETRY_TIMES) {
                    errMsg = "finishMerge - rename failed";
                    reportFailure(-23);
                    return false;
                }
            }
            return true;
        } catch (IOException e) {

            e.printStackTrace();
            errMsg = "finishMerge falied," + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(code);
            return false;
        }
    }


    /**
     * Reports how many entries have been read against the header's entryCount through the
     * callback, on TaskDispatcher.
     */
    private void notifyPatchProgress() {
        // Read now: the reader moves on, and is released, before the dispatcher runs this.
        final int entriesDone = patchInfo.patchDataReader.getReadEntryCount();
        // patchInfo is read when the task runs; the header object it reads is not cleared by
        // releaseResources.
        Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                callback.onApkPatchProcess(task, entriesDone, patchInfo.patchFileHeader.entryCount);
            }

        };
        TaskDispatcher.getInstance().execute(notifyTask);

    }

    /**
     * Uses task.algorithm, not the header. Algorithm 32 needs more than 1.5 × the old APK size
     * minus bytes already merged; example: 100 MB old and 40 MB merged needs more than 110 MB.
     * Algorithms 64 and 128 need 3 × the old size minus the three temp files. Any other value
     * passes.
     */
    private boolean isEnoughFreeSpace() {
        // A missing old APK has length 0, which lowers the space needed.
        long oldApkLength = new File(task.oldApkPath).length();
        if (task.algorithm == 32) {
            long mergingLength = new File(paths.getMergingApkPath()).length();
            float needFactor = 1.5f;
            return DiskUtils.getFreeSpace(task.newApkPath) > needFactor * oldApkLength - mergingLength;
        } else if (task.algorithm == 64 || task.algorithm == 128) {
            long mergingLength = new File(paths.getMergingApkPath()).length();
            long oldEntryFileLength = new File(paths.getOldEntryFilePath()).length();
            long newEntryFileLength = new File(paths.getNewEntryFilePath()).length();
            float needFactor = 3;
            // Example: a 100 MB old APK with no temp files yet needs more than 300 MB free.
            return DiskUtils.getFreeSpace(task.newApkPath) > needFactor * oldApkLength - mergingLength - oldEntryFileLength - newEntryFileLength;

        } else {
            return true;
        }
    }

    /**
     * Restores progress only when the saved files support it. A false result deletes all temp
     * files and makes call() clear the stored progress, so the run starts fresh. report.resumed =
     * 1 marks a resumed run.
     */
    private boolean loadLastPatchProgress() {
        // result stays false unless a branch below confirms the saved files are usable.
        boolean result = false;

        PatchProgress progressInfo = progressStore.load(task);
        if (progressInfo != null) {
            // Algorithm 32 resumes only when at least one entry was saved, the old APK exists and
            // is non-empty, and the merging APK is at least successFilePosition long.
            if (progressInfo.algorithm == 32) {
                if (progressInfo.successEntryCount > 0) {
                    File mergingApk = new File(paths.getMergingApkPath());
                    File oldApk = new File(task.oldApkPath);
                    if (oldApk.exists() && oldApk.length() > 0 && mergingApk.exists() && mergingApk.length() >= progressInfo.successFilePosition) {
                        progress.successEntryCount = progressInfo.successEntryCount; //mSuccessEntry
                        progress.successFilePosition = progressInfo.successFilePosition; //mSuccessFilePosition
                        progress.status = progressInfo.status;
                        // Example: 10 saved entries give resumedEntry 9.
                        report.resumedEntry = progress.successEntryCount - 1;

                        PatchLog.d(tag, "loadLastPatchProgress success");
                        result = true;
                    } else {
                        PatchLog.w(tag, "last newApkFile.exists:" + mergingApk.exists() + " length:" + mergingApk.length()
                                + " oldApkFile.exists:" + oldApk.exists() + " length:" + oldApk.length());
                    }
                }
            } else if (progressInfo.algorithm == 64
                    || progressInfo.algorithm == 128) {
                // Algorithms 64 and 128 start as resumable, and each stage turns this off when a
                // file it needs is missing. A stage outside 0 to 3 keeps true with nothing
                // restored.
                result = true;
                switch (progressInfo.stage) {
                    // Stage 0 restores only assembledCount; progress.stage stays as constructed,
                    // so the whole staged run is repeated with finished assembly tasks only
                    // counted.
                    case 0:
                        if (new File(paths.getOldEntryFilePath()).exists()) {
                            progress.assembledCount = progressInfo.assembledCount;
                        } else {
                            PatchLog.d(tag, "load progress info failed,oldEntryFile is not existed");
                            result = false;
                        }
                        break;
                    // Stage 1 needs the old entry file. The bspatch and deflate counters are
                    // restored only if the new entry file exists too.
                    case 1:
                        if (new File(paths.getOldEntryFilePath()).exists()) {
                            progress.stage = progressInfo.stage;
                            if (new File(paths.getNewEntryFilePath()).exists()) {
                                progress.hasReadLength = progressInfo.hasReadLength;
                                progress.totalDiffInfoSize = progressInfo.totalDiffInfoSize;
                                progress.totalCompressInfoSize = progressInfo.totalCompressInfoSize;
                                progress.deflatedCount = progressInfo.deflatedCount;
                            }
                        } else {
                            PatchLog.d(tag, "load progress info failed,oldEntryFile is not existed");
                            result = false;
                        }
                        break;
                    // Stage 2 needs the new entry file; deflatedCount is kept only when the
                    // merging APK also exists.
                    case 2:

                        if (new File(paths.getNewEntryFilePath()).exists()) {
                            progress.stage = progressInfo.stage;
                            if (new File(paths.getMergingApkPath()).exists()) {
                                progress.deflatedCount = progressInfo.deflatedCount;
                            }
                        } else {
                            PatchLog.d(tag, "load progress info failed,newEntryFile is not existed");
                            result = false;
                        }

                        break;
                    // Stage 3 needs only the merging APK, because bspatch and deflate are both
                    // skipped.
                    case 3:
                        if (new File(paths.getMergingApkPath()).exists()) {
                            progress.stage = progressInfo.stage;
                        } else {
                            PatchLog.d(tag, "load progress info failed,newApkMergingFile is not existed");
                            result = false;
                        }
                        break;

                }
                if (result) {
                    PatchLog.d(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                }
            }
        } else {
            PatchLog.d(tag, "no last patch progress info");
        }

        // Files from a progress that cannot be used would clash with a fresh run, so they are
        // deleted here.
        if (!result) {
            deleteTempFiles();
        } else {
            report.resumed = 1;
        }

        return result;
    }


    /**
     * Algorithm 32: after the last entry, copies everything left in the patch stream to the end of
     * the output.
     */
    private boolean mergeCdfhAndEocdNew() {
        try {
            int len;
            while ((len = patchInfo.patchDataReader.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                patchInfo.mergingFile.write(byteBuffer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "mergeCdfhAndEocdNew falied," + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-36);
            return false;
        }
    }


    /**
     * Same copy for algorithms 64 and 128, except that a failure while stopped is not reported.
     */
    private boolean mergeCdfhAndEocd64() {
        try {
            int len;
            while ((len = patchInfo.patchDataReader.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);
                patchInfo.mergingFile.write(byteBuffer);
            }

            return true;
        } catch (Exception e) {
            if (isStopped())
                return false;

            e.printStackTrace();
            errMsg = "mergeCdfhAndEocd64 falied," + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-36);
            return false;
        }
    }


    /**
     * Runs the staged merge: assembly tasks, then bspatch feeding deflate tasks, then the entry
     * loop, the tail copy, the wait for deflate and the rename. call() ignores the return value;
     * the outcome is carried by progress.status and errCode.
     */
    private boolean patchMergeBsdiffV2() {
        PatchLog.d(tag, "begin to patchMergeBsdiffV2()");
        try {
            // The records are read from the patch before any task starts; the compress records
            // follow only after assembly is queued, matching their order in the stream.
            patchInfo.bsdiffRecords = patchInfo.patchDataReader.getBsdiffRecords();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -41;
            errMsg = "get bsdiffRecord error" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(errCode);
            return false;
        }

        // The executor is created with bsdiffRecordCount for the assembly round; startRound later
        // opens the deflate round with the same count.
        patchInfo.inflateExecutor = new InflateExecutor(patchInfo.patchFileHeader.bsdiffRecordCount);

        int addedEntryCount = 0;
        // The 10001 timer covers queueing and waiting for the assembly tasks.
        costTimer.start(2, 10001);

        PatchLog.d("cost analysis", "inflate begin,time = " + costTimer.getRecord(2, 10001).getStartTime()); //耗时分析log
        // assembleOldData reports its own failure, so this just returns.
        if (!assembleOldData())
            return false;

        try {
            patchInfo.compressRecords = patchInfo.patchDataReader.getCompressRecords();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -53;
            errMsg = "get compressRecord error" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(errCode);
            return false;
        }

        try {
            // The wait is limited to 300 s when report.unlimitedWait is "0"; otherwise it is the
            // unlimited wait.
            if (patchInfo.inflateExecutor != null) {

                // When report.unlimitedWait is "0", the wait is limited to 300 s and a timeout
                // gives -58; otherwise the no-argument wait is used.
                if (report.unlimitedWait.equals("0")) {
                    if(!patchInfo.inflateExecutor.awaitRound(300L, TimeUnit.SECONDS)){
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchInfo.inflateExecutor.awaitRound();
                }

                // A pause during the wait returns at once; the finally block of call() then saves
                // progress.
                if (isStopped())
                    return true;

                if (errCode != 0) {
                    reportPatchFailed();
                    return false;
                }

                // With assembly done, the records and the assemble files are no longer needed.
                patchInfo.bsdiffRecords.clear();
                patchInfo.ioPool.closeAssembleFiles();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            errMsg = "wait for inflateTaskExecutor error" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-54);
            return false;
        }

        costTimer.stop(2, 10001);
        PatchLog.d("cost analysis", "inflate done,cost = " + costTimer.getRecord(2, 10001).getCost()); //耗时分析log

        int diffFileLen = 0;
        try {

            // The next int in the patch is the diff length; a negative value or a read error gives
            // -1.
            diffFileLen = patchInfo.patchDataReader.readInt();
            if (diffFileLen < 0) {
                errMsg = "diffFileLen < 0";

                reportFailure(-1);
                return false;
            }
            // The diff length goes into the report before bspatch runs.
            report.diffLength = diffFileLen;

        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "read diffFileLen error";
            reportFailure(-1);
            return false;
        }


        costTimer.start(2, 10003);

        // Stage below 2 runs bspatch. Stage 2 skips the diff data and replays the listener for
        // indexes 0..bsdiffRecordCount-1, so deflate tasks are resubmitted or counted. Stage 3 only
        // skips the data.
        if (progress.stage < 2) {

            // The deflate round is opened before bspatch, because bspatchListener queues deflate
            // tasks while bspatch runs.
            patchInfo.inflateExecutor.startRound(patchInfo.patchFileHeader.bsdiffRecordCount);
            try {
                patchInfo.bspatch = new Bspatch();
                // calcEntryOffsets passes the cumulative end offset of each record.
                patchInfo.bspatch.patch(paths.getOldEntryFilePath(), paths.getNewEntryFilePath(), patchInfo.patchInputStream,
                        this.calcEntryOffsets(patchInfo.compressRecords), bspatchListener, progress);

                if (isStopped())
                    return true;
            } catch (Exception e) {
                if (!isStopped()) {
                    e.printStackTrace();
                    errMsg = "BspatchError:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                    reportFailure(-47);
                } else
                    PatchLog.d(tag, "bspatch exit because of pause");

                return false;
            }

        } else if (progress.stage == 2) {

            try {
                patchInfo.inflateExecutor.startRound(patchInfo.patchFileHeader.bsdiffRecordCount);

                // The diff data is still in the stream, so it is skipped to reach the entry data.
                patchInfo.patchInputStream.skip(diffFileLen);

                // One call with the last index walks every record, so the deflate tasks are queued
                // or counted exactly as bspatch would have caused.
                bspatchListener.onEntryPatched(patchInfo.patchFileHeader.bsdiffRecordCount - 1);
                PatchLog.d(tag, "bspatch has been done,skip it");
            } catch (IOException e) {

                errMsg = "skip bspatch error";
                reportFailure(-1);
                e.printStackTrace();
                return false;

            }

        } else if (progress.stage == 3) {
            try {
                PatchLog.d(tag, "bspatch has been done,skip it");
                patchInfo.patchInputStream.skip(diffFileLen);
                PatchLog.d(tag, "deflate has been done,skip it");
            } catch (IOException e) {
                errMsg = "skip deflate error";
                reportFailure(-1);
                e.printStackTrace();
                return false;
            }

        }

        // A deflate task may already have failed through mergeListener while bspatch ran.
        if (errCode != 0) {
            reportPatchFailed();
            return false;
        }

        try {
            // The old APK is opened as a RafStream only now, for entries of type 2.
            patchInfo.oldApkStream = new RafStream(task.oldApkPath);
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "new oldApk RafStream failed " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            if (e.getMessage() != null && e.getMessage().contains("base.apk") && e.getMessage().contains("open failed"))
                errCode = -40;
            else
                errCode = -45;
            reportFailure(errCode);
            return false;
        }

        // The 10005 timer covers the entry loop and the tail copy.
        costTimer.start(2, 10005);
        // Exactly entryCount entries are read; each getNextEntry64 failure gives -15.
        while (addedEntryCount < patchInfo.patchFileHeader.entryCount) {
            if (isStopped()) {
                return false;
            }

            try {
                patchInfo.currentEntry = patchInfo.patchDataReader.getNextEntry64();
            } catch (Exception e) {
                errMsg = "getNextEntry64() failed " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
                reportFailure(-15);
                e.printStackTrace();
                return false;
            }

            String entryFileName;
            try {
                // Entry names are decoded as UTF-8 and used only in messages.
                entryFileName = new String(patchInfo.currentEntry.localFileHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                errMsg = "UnsupportedEncodingException when get entryFileName";
                reportFailure(-1);
                return false;
            }

            // Type 0 writes headers only, 1 copies from the patch, 2 copies from the old APK and 3
            // writes headers and skips the data; any other type gives -31.
            switch (patchInfo.currentEntry.dataType) {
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
                    errMsg = "Unsupport fileDataType: " + patchInfo.currentEntry.dataType + ",entryFileName=" + entryFileName;
                    reportFailure(-31);
                    return false;
                }
            }
            addedEntryCount++;
        }

        // After the loop the rest of the patch stream is copied to the output as is.
        if (!mergeCdfhAndEocd64()) {
            return false;
        }

        costTimer.stop(2, 10005);
        PatchLog.d(tag, "finish to write new apk except deflated file , cost:" + costTimer.getRecord(2, 10005).getCost());

        try {

            // Same pattern as the first wait, with 500 s when report.unlimitedWait is "0".
            if (patchInfo.inflateExecutor != null) {
                // Deflate tasks may still be writing; wait for them (500 s when
                // report.unlimitedWait is "0") before ioPool.closeDeflateFiles() and the rename.
                if (report.unlimitedWait.equals("0")) {
                    if(!patchInfo.inflateExecutor.awaitRound(500L, TimeUnit.SECONDS)){
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchInfo.inflateExecutor.awaitRound();

                }
            }

            if (isStopped())
                return false;

            if (errCode != 0) {
                reportPatchFailed();
                return false;
            }

            // The deflate files are closed only after every deflate task finished and no failure
            // was recorded.
            patchInfo.ioPool.closeDeflateFiles();
        } catch (InterruptedException e) {
            errMsg = "deflateTaskExecutor.join() error:" + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(-1);
            e.printStackTrace();
            return false;
        }

        // Temp files are deleted only after the rename succeeded, so a failed rename leaves them
        // for the failure branch in call().
        if (finishMerge()) {
            reportPatchSucceeded();
            PatchLog.i(tag, "patch succeed");
            deleteTempFiles();
            return true;
        } else
            return false;

    }

    /**
     * Reads entries until getNextEntry() returns null, then copies the tail and renames. Entries up
     * to the saved count progress.successEntryCount were written in an earlier run and are skipped.
     */
    private void runPatchV1() {
        // procCode 6 shows in error messages that the V1 loop was reached.
        procCode = 6;
        while (!isStopped()) {
            // Used only for the cost log at each save point.
            long currentTime = System.currentTimeMillis();
            try {
                // A read failure gives -15 and breaks out of the loop; the method then ends.
                patchInfo.entryHeader = patchInfo.patchDataReader.getNextEntry();
            } catch (Exception e) {
                e.printStackTrace();
                reportFailure(-15);
                break;
            }

            // A null header means all entries have been read, so the tail is written and the file
            // renamed; success is reported only if both succeed.
            if (patchInfo.entryHeader == null) {
                if (mergeCdfhAndEocdNew() && finishMerge()) {
                    PatchLog.i(tag, "patch succeed");
                    reportPatchSucceeded();
                }
                return;
            }

            String entryFileName;
            try {
                entryFileName = new String(patchInfo.entryHeader.localFileHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                entryFileName = "";
            }


            // getReadEntryCount includes the entry just read. Example: with 10 saved entries,
            // entries 1 to 10 are skipped, and at the 10th the output position is restored.
            if (progress != null && progress.successEntryCount > 0 && patchInfo.patchDataReader.getReadEntryCount() <= progress.successEntryCount) {
                if (!skipLastPatchEntry())
                    return;
                continue;
            }


            // Data type 0 writes headers only, type 1 copies from the patch and type 2 from the
            // old APK.
            if (patchInfo.entryHeader.dataType == 0) {
                // 目录
                if (!mergeDirEntry(entryFileName)) {
                    // mergeDirEntry does not report failure itself, so -27 is reported here.
                    reportFailure(-27);
                    break;
                }

            } else if (patchInfo.entryHeader.dataType == 1) {
                // 新包中的新添文件
                if (!mergeEntryFromPatch(entryFileName)) {
                    // The merge methods report their own failures, so this only returns.
                    return;
                }
            } else if (patchInfo.entryHeader.dataType == 2) {
                // old_apk中文件
                if (!mergeEntryFromOldApkV2(entryFileName)) {
                    return;
                }
            } else {
                errMsg = "Unsupport fileDataType: " + patchInfo.entryHeader.dataType
                        + " DataSize: " + patchInfo.entryHeader.dataSize + " HeaderSize: "
                        + patchInfo.entryHeader.getHeaderSize() + " curPosition:"
                        + patchInfo.patchDataReader.getPosition()
                        + " " + entryFileName;

                reportFailure(-31);
                break;
            }


            // Progress is recorded only for an entry that ended without a stop, so a pause never
            // saves a half-written entry as finished.
            if (!isStopped()) {
                recordProgress();
                // Saves every entryCount/4 entries, except after the last one. Example: 100 entries
                // save after entries 25, 50 and 75.
                if (patchInfo.patchDataReader.getReadEntryCount() != patchInfo.patchFileHeader.entryCount && patchInfo.patchDataReader.getReadEntryCount() % (patchInfo.patchFileHeader.entryCount / 4) == 0) {
                    notifyPatchProgress();

                    saveProgress();
                    PatchLog.d(tag, "Log when patch 1/4,cost:" + (System.currentTimeMillis() - currentTime) + "ms");
                }
            }

        }
    }


    /**
     * Synchronized with saveProgress so a save on a task thread never sees the position and the
     * count from different entries.
     */
    private synchronized void recordProgress(){
        progress.successFilePosition = patchInfo.mergingFile.getPosition();
        progress.successEntryCount = this.patchInfo.patchDataReader.getReadEntryCount();
    }

    /**
     * Called from worker threads and from call(). mergingFile.flush() runs only after the store
     * accepted the progress. Returns false when anything is missing or the store rejects the
     * write; an exception gives -57.
     */
    private synchronized boolean saveProgress() {

        try {
            // Every part needed must be present and the store must accept the save before the
            // output is flushed.
            if (progressStore != null && progress != null && patchInfo != null && patchInfo.mergingFile != null && progressStore.save(progress)) {

                if (patchInfo != null && patchInfo.mergingFile != null)
                    this.patchInfo.mergingFile.flush();

                if (progress.algorithm == 32)
                    PatchLog.d(tag, "savePatchProgress success, algorithm=" + progress.algorithm + " successEntryCount:" + progress.successEntryCount + " successFilePosition:" +
                            progress.successFilePosition);

                return true;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // progress save fail
            errMsg = "savePatchProgress failed" + e.getClass().getName() + ": " + PatchLog.getStackTraceString(e);
            reportFailure(-57);
        }

        return false;

    }

    /**
     * Logs only while not stopped, but always sets errCode and status 8; the finally block of
     * call() later replaces both for a pause or a cancel.
     */
    private void reportFailure(int code) {
        if(!isStopped())
            PatchLog.d(tag, "patchFailed errCode = "+code + " errMsg = "+errMsg);

        errCode = code;
        setStatus(8);   //失败状态

    }

    /**
     * Keeps the errCode already set (for example by mergeListener) and only moves the status to 8.
     */
    private void reportPatchFailed() {
        if(!isStopped())
            PatchLog.d(tag, "patchFailed errCode = "+errCode + " errMsg = "+errMsg);

        setStatus(8);   //失败状态
    }

    /**
     * Clears errCode so the report and the finally block see success.
     */
    private void reportPatchSucceeded() {
        patchSucceeded = true;
        errCode = 0;
        setStatus(7);  //成功状态
    }

    /**
     * For a resumed algorithm-32 run: consumes an already merged entry without writing it. Failing
     * to skip gives -24, and failing to move the output gives -26.
     */
    private boolean skipLastPatchEntry() {
        int code = -24;
        try {
            byte dataType = patchInfo.entryHeader.dataType;
            // Types 1, 3 and 4 carry data in the patch, and skipEntryData() consumes it so the next
            // header read lines up.
            if (dataType == 1 || dataType == 3 || dataType == 4) {
                patchInfo.patchDataReader.skipEntryData();
            }

            // Only at the last saved entry is the output moved to successFilePosition, so the next
            // entry is written right after the saved data.
            if (patchInfo.patchDataReader.getReadEntryCount() == progress.successEntryCount) {
                //按参考成功偏移位置跳过，需要slide到当前位置，下面文件流填充会填充至该位置。
                code = -26;
                if (progress.successFilePosition > 0) {
                    patchInfo.mergingFile.setPosition((int) progress.successFilePosition);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = "skipLastPatchEntryV2 failed: " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
            reportFailure(code);
            return false;
        }

    }

    /**
     * Returns cumulative end offsets. Example: sizes 10, 20, 5 give 10, 30, 35. An empty list gives
     * an empty array.
     */
    public int[] calcEntryOffsets(List<EntryRecord> compressRecords) {
        // Each value is the end offset of a record in the uncompressed data, not its start.
        int[] offsets = new int[compressRecords.size()];
        int dataOffset = 0;
        for (int i = 0; i < compressRecords.size(); i++) {
            dataOffset += compressRecords.get(i).uncompressedSize;
            offsets[i] = dataOffset;
        }

        return offsets;
    }


    /**
     * Public and called from outside; the count is recorded only until the run succeeds.
     */
    public void setPatchingTaskCount(int taskCount) {
        if (!patchSucceeded) {
            report.patchingTaskCount = taskCount;
            PatchLog.d(tag + "-PatchingTask", "setPatchingTaskCount:" + taskCount);
        }
    }


    /**
     * Builds the progress, the paths and the tag from the task; progress.algorithm comes from
     * task.algorithm, not from the patch header.
     */
    public ApkPatchCallable(PatchTask task, PatchCallback callback, ProgressStore patchProgressStore) {
        this.task = task;
        this.callback = callback;
        this.progressStore = patchProgressStore;
        this.tag = "ApkPatchCallable ~ " + task.id;
        // The patch path is read from task.patchInputStream here, so the stream must be set when
        // the object is built.
        this.progress = new PatchProgress(task.oldApkPath, task.patchInputStream.getPath(), task.newApkPath, task.algorithm);
        this.paths = new PatchPaths(task.oldApkPath, task.newApkPath);


        // The report comes from the manager, keyed by task.reportKey, and is also linked to the
        // patch source through task.patchInputStream.report.
        report = PatchReportManager.getInstance().getReport(task.reportKey);
        report.oldApkPath = task.oldApkPath;
        report.newApkPath = task.newApkPath;
        if(task.patchInputStream != null) {
            report.patchPath = task.patchInputStream.getPath();
            task.patchInputStream.report = report;
        }

        // The timer is created last; nothing is timed until call() starts it.
        this.costTimer = new CostTimer();
    }


    /**
     * Only writes progress.status; callers call notifyState when the change must reach the
     * callback.
     */
    public void setStatus(int patchStatus) {
        progress.status = patchStatus;
    }

    //实际执行的bspath等数据合成，每一步的执行都需要进行canceled和paused状态的检查和错误状态检查
    @Override
    public Integer call() {

        // startTime is used only for the final cost log.
        long startTime = System.currentTimeMillis();
        procCode = 0;
        try {
            PatchLog.d(tag, "start patching");

            // Status 2 is sent to the callback before any check, so even a run that is already
            // paused or canceled reports it.
            setStatus(2);
            notifyState();

            // A pause or cancel set before this point runs no work; the finally block alone
            // decides the outcome.
            if (canceled) {

                PatchLog.d(tag, "canceling");
            } else if (paused) {
                PatchLog.d(tag, "pausing");
            } else {

                costTimer.start(2);
                procCode = 1;
                // Not enough space gives -2, and the finally block does not run checkOutputFiles
                // for that code.
                if (!isEnoughFreeSpace()) {
                    PatchLog.w(tag, "isEnoughFreeSpace() == false");
                    reportFailure(-2);
                } else {

                    procCode = 2;

                    //断点续合成
                    if (!loadLastPatchProgress()) {
                        // When the saved progress cannot be used, it is removed as well, so the
                        // store and the temp files agree.
                        clearPatchProgress();
                    }


                    procCode = 3;
                    if (!initPatchStreams()) {
                        PatchLog.e(tag, "apkPatchInfoInit() = false, " + errMsg);
                    } else if (!checkPatchHeader()) {
                        PatchLog.e(tag, "apkPatchInfoCheck() = false, " + errMsg);
                    } else {
                        procCode = 4;
                        // An algorithm that passes checkPatchHeader but is none of these runs
                        // nothing and ends in the failure branch of the finally block.
                        if (patchInfo.patchFileHeader.patchAlgorithm == 32) {
                            runPatchV1();
                        } else if (patchInfo.patchFileHeader.patchAlgorithm == 64
                                || patchInfo.patchFileHeader.patchAlgorithm == 128) {
                            patchMergeBsdiffV2();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();

            // A message containing "No space" is reported as -59; anything else as -1.
            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                reportFailure(-59);
            } else {
                reportFailure(-1);
            }
            // errMsg is built after reportFailure, so it reaches the report but not the failure
            // log line.
            errMsg = "proCode = " + procCode + " pause = " + paused + " cancel = " + canceled + " status: "+progress.status+" " + e.getClass().getName() + " " + PatchLog.getStackTraceString(e);
        } finally {
            try {
                // Success is checked first, so a pause or cancel that arrives after the rename
                // does not undo a finished APK.
                if (progress.status == 7) {//需要最先处理，修改状态

                    progressStore.remove(task);
                } else if (canceled) {

                    // Cancel removes the saved progress, deletes the merging APK and the temp
                    // files, and ends with errCode 1 and status 6.
                    progressStore.remove(task);

                    FileUtils.delete(paths.getMergingApkPath());
                    deleteTempFiles();
                    errCode = 1;
                    setStatus(6);
                } else if (paused) {
                    // On pause, running tasks are joined first so the progress they recorded is
                    // complete before it is saved; errCode becomes 2 and the status 4.
                    PatchLog.d(tag, "finally,join");
                    if (patchInfo != null) {

                        if (patchInfo.inflateExecutor != null) {
                            patchInfo.inflateExecutor.join();
                        }
                    }
                    this.saveProgress();
                    errCode = 2;
                    setStatus(4);
                } else //失败
                {
                    // Failure branch: a "No space" message becomes -59; otherwise, unless the
                    // cause was too little space, the output check may change the code to -39.
                    // Temp files and saved progress are then removed.
                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space")) {
                        reportFailure(-59);
                    } else if (errCode != -2 &&
                            !checkOutputFiles()) {
                        reportFailure(-39);
                    }
                    deleteTempFiles();
                    clearPatchProgress();
                }
            } catch (Throwable e) {
                PatchLog.e(tag, e.getClass().getName() + " " + PatchLog.getStackTraceString(e));
                e.printStackTrace();
            }

            try {
                // The overall timer stops before the report task is queued, so fillPatchReport
                // sees the finish time.
                costTimer.stop(2);
                PatchFinishTask finishTask = new PatchFinishTask(patchInfo);
                TaskDispatcher.getInstance().execute(finishTask);
            } catch (Throwable ee) {
                ee.printStackTrace();
            }


            try {
                // Resources are released after the report task is queued.
                releaseResources();
            } catch (Throwable ee) {
                ee.printStackTrace();
            }
        }

        PatchLog.i(tag, "[patch finished] cost: " + (System.currentTimeMillis() - startTime)
                + " status = " + progress.status + " errCode = " + errCode + " errMsg = " + errMsg);

        // The returned value is the status after the finally block: 7, 6, 4 or 8, or 2 when
        // nothing changed it.
        return progress.status;

    }


    /**
     * Sends the current status, errCode and errMsg to the callback on the calling thread.
     */
    public void notifyState() {
        callback.onApkPatchState(task, progress.status, errCode, errMsg);
    }

    /**
     * Usually called from another thread while call() runs: it sets the flag and status 3, then
     * stops the executor and bspatch and closes the input streams so that blocked reads in call()
     * fail and are treated as a stop.
     */
    public void pause() {
        PatchLog.d(tag, "pause");
        // A second pause, or a pause after cancel, is ignored.
        if (isStopped()) {
            PatchLog.i(tag, "ignore pause, stop request is running, status: "+progress.status);
            return;
        }
        // The flag is set before the streams close, so the resulting I/O errors are seen as a stop
        // and not reported as failures.
        paused = true;
        setStatus(3);
        notifyState();

        if (patchInfo != null && patchInfo.inflateExecutor != null) {
            //执行中断
            patchInfo.inflateExecutor.shutdown();
        }

        if (patchInfo != null && patchInfo.bspatch != null)
            patchInfo.bspatch.stop();



        try {
            // The raw patch source is closed, not the gzip wrapper in patchInfo.
            task.patchInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            PatchLog.w(tag, "pause, task.patchInputStream close failed");
        }

        try {
            if (patchInfo != null && patchInfo.oldApk != null) {
                patchInfo.oldApk.close();
                patchInfo.oldApk = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            PatchLog.w(tag, "pause, apkPatchInfo.oldApk close failed");
        }
    }

    /**
     * True once pause() or a cancel has set its flag; every merge step checks it before it reports
     * a failure.
     */
    public boolean isStopped() {
        return paused || canceled;
    }

}
