/*
 * JUnit tests that run ApkPatchCallable end to end on sample files under samples/ and compare the
 * output with samples/new.apk byte for byte. Patches are gzip files; failure cases are made by
 * unzipping a sample, overwriting one big-endian int and zipping it again. Store wraps the real
 * ProgressStore to record each save and to pause a run from inside a save. This is how the pause
 * tests stop a run at a chosen point before a second run on the same new APK path resumes it.
 */
package com.tencent.ysdk.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkPatchCallableTest {
    private static final String OLD_APK = "samples/old.apk";
    private static final String PATCH_32 = "samples/patch32.patch";
    private static final String PATCH_64 = "samples/patch64.patch";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File newApk;

    @Before
    public void makeOutputFolder() throws IOException {
        newApk = new File(folder.newFolder(), "new.apk");
    }

    /** One run: its callable, status, and what the callback heard. */
    private static class Run implements PatchCallback {
        ApkPatchCallable callable;
        int status;
        int errCode;
        /**
         * Synchronized because callbacks can arrive on the dispatcher thread while the test thread
         * reads these lists.
         */
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> entriesDone = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onApkPatchProcess(PatchTask task, int done, int entries) {
            entriesDone.add(done);
        }

        @Override
        public void onApkPatchState(PatchTask task, int status, int errCode, String errMsg) {
            states.add(status);
            this.errCode = errCode;
        }
    }

    /** Saves for real, records each save's entry count and bspatch position, and can pause. */
    private static class Store extends ProgressStore {
        ApkPatchCallable callable;
        /** The first save that this accepts pauses the run. */
        Predicate<PatchProgress> pauseWhen;
        final List<int[]> saves = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean save(PatchProgress p) {
            saves.add(new int[]{p.successEntryCount, p.hasReadLength});
            if (pauseWhen != null && pauseWhen.test(p)) {
                // Cleared before pausing, so only the first accepted save pauses and later saves
                // pass through.
                pauseWhen = null;
                callable.pause();
            }
            // The save still goes through after the pause, so the next run finds exactly this
            // progress on disk.
            return super.save(p);
        }
    }

    /**
     * Gives each run a new task id and report key, so runs within one test never share a
     * PatchReport.
     */
    private int runs;

    private Run run(String oldApk, String patch, File newApk, int algorithm, Store store) throws Exception {
        Run run = new Run();
        PatchTask task = new PatchTask("t" + runs, oldApk, newApk.getPath(), new PatchSource(patch),
                "report" + runs++, algorithm);
        run.callable = new ApkPatchCallable(task, run, store);
        store.callable = run.callable;
        // call runs the whole patch on the test thread and returns the final status.
        run.status = run.callable.call();
        run.callable.notifyState();
        CountDownLatch dispatched = new CountDownLatch(1);
        // The dispatcher runs tasks one at a time in order. Once this latch task runs, everything
        // notifyState queued before it, including the callbacks, has run too.
        TaskDispatcher.getInstance().execute(dispatched::countDown);
        assertTrue(dispatched.await(10, TimeUnit.SECONDS));
        return run;
    }

    private Run run(String patch, int algorithm) throws Exception {
        return run(OLD_APK, patch, newApk, algorithm, new Store());
    }

    private void assertNewApkMade(Run run) throws IOException {
        // The tests count status 7 with error code 0 as success.
        assertEquals(7, run.status);
        assertEquals(0, run.errCode);
        assertArrayEquals(Files.readAllBytes(Paths.get("samples/new.apk")),
                Files.readAllBytes(newApk.toPath()));
        // The folder listing proves that the merging, entries and progress files were removed.
        assertArrayEquals("temp files and progress are gone", new String[]{"new.apk"}, newApk.getParentFile().list());
    }

    private void assertFailed(Run run, int errCode, String what) {
        assertEquals(what, 8, run.status);
        assertEquals(what, errCode, run.errCode);
        // A failure must also leave the output folder empty.
        assertEquals("no new APK, no temp files", 0, newApk.getParentFile().list().length);
    }

    private static ByteBuffer unzipped(String patch) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(patch))) {
            // ByteBuffer defaults to big-endian, so getInt and putInt on this buffer read and
            // write ints high byte first.
            return ByteBuffer.wrap(in.readAllBytes());
        }
    }

    /** A copy of a sample patch with the int at offset (in the unzipped patch) replaced. */
    private String patchWith(String patch, int offset, int value) throws IOException {
        // An absolute putInt changes only those four bytes of the unzipped patch.
        ByteBuffer data = unzipped(patch).putInt(offset, value);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(data.array());
        }
        File file = folder.newFile();
        Files.write(file.toPath(), zipped.toByteArray());
        return file.getPath();
    }

    @Test
    public void fullFilePatchMakesNewApk() throws Exception {
        Run run = run(PATCH_32, 32);
        assertNewApkMade(run);
        // The first state reported is 2, and the process callback then saw 1, 2, 3 and 4 entries
        // done, one call per entry.
        assertEquals(2, (int) run.states.get(0));
        assertEquals(List.of(1, 2, 3, 4), run.entriesDone);
    }

    @Test(timeout = 60000)
    public void badPatchOrOldApkFails() throws Exception {
        File notGzip = folder.newFile();
        Files.write(notGzip.toPath(), "not a patch".getBytes());
        // An old APK whose directory gives res/raw/same.txt, which the patch copies, more bytes
        // than the file holds.
        byte[] apk = Files.readAllBytes(Paths.get(OLD_APK));
        // ISO-8859-1 maps each byte to one char, so the char index equals the byte offset. The
        // last match is the name in the central directory, which a zip file keeps after all the
        // entry data.
        int name = new String(apk, StandardCharsets.ISO_8859_1).lastIndexOf("res/raw/same.txt");
        // A central directory record has 46 fixed bytes before the name, and its compressed size
        // is the little-endian int at byte 20. This makes the entry claim 1 << 20 = 1048576 bytes.
        ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).putInt(name - 46 + 20, 1 << 20);
        File shortOldApk = folder.newFile();
        Files.write(shortOldApk.toPath(), apk);
        // These overwrite the signature at offset 0, the version at 4 and the algorithm at 8; 16
        // is none of 32, 64 or 128.
        String wrongSignature = patchWith(PATCH_32, 0, 0x0F0F);
        String version4 = patchWith(PATCH_32, 4, 4);
        String algorithm16 = patchWith(PATCH_32, 8, 16);
        // Each row gives the old APK, the patch and the expected error code. A file that is not
        // gzip gives -37, and a missing old APK gives -4.
        Object[][] cases = {
                {OLD_APK, notGzip.getPath(), -37},
                {OLD_APK, wrongSignature, -6},
                {OLD_APK, version4, -7},
                {OLD_APK, algorithm16, -8},
                {"samples/missing.apk", PATCH_32, -4},
                {shortOldApk.getPath(), PATCH_32, -34},
        };
        for (Object[] c : cases) {
            assertFailed(run((String) c[0], (String) c[1], newApk, 32, new Store()), (int) c[2], c[1] + " with " + c[0]);
        }
        File cutOldApk = folder.newFile();
        // Keeps only the first 18000 bytes of the old APK.
        Files.write(cutOldApk.toPath(), Arrays.copyOf(apk, 18000));
        // Deflate tasks may still end after this failure, so only its result is checked.
        Run cut = run(cutOldApk.getPath(), PATCH_64, newApk, 64, new Store());
        assertEquals("old APK cut in res/raw/same.txt", 8, cut.status);
        assertEquals(-34, cut.errCode);
    }

    @Test
    public void bsdiffPatchesMakeNewApk() throws Exception {
        assertNewApkMade(run(PATCH_64, 64));
        // Removes the first output so that the second run starts without an existing new APK.
        Files.delete(newApk.toPath());
        // Changing the header's algorithm from 64 to 128 must still produce the same new APK.
        assertNewApkMade(run(patchWith(PATCH_64, 8, 128), 128));
    }

    @Test
    public void compressRecordWithWrongCrcFails() throws Exception {
        ByteBuffer patch = unzipped(PATCH_64);
        int nameLength = patch.getInt(12);
        // The name starts at 16, so the record count sits at 24 + name length.
        int records = patch.getInt(24 + nameLength);
        // Data after the flag starts at 36 + name length, bsdiff records take 16 bytes each, and
        // the CRC lies 16 bytes into what follows. For example, name length 5 and 3 records give
        // 36 + 5 + 48 + 16 = 105.
        int crcAt = 36 + nameLength + 16 * records + 16;
        // Adding 1 makes the stored CRC disagree with the data, and the run must fail with -50.
        assertFailed(run(patchWith(PATCH_64, crcAt, patch.getInt(crcAt) + 1), 64), -50, "wrong CRC");
    }

    /** Pauses a run at the first save that pauseWhen accepts, then resumes it in a new run. */
    private Store pauseAndResume(String patch, int algorithm, Predicate<PatchProgress> pauseWhen) throws Exception {
        Store first = new Store();
        first.pauseWhen = pauseWhen;
        Run paused = run(OLD_APK, patch, newApk, algorithm, first);
        // A paused run ends with status 4 and error code 2.
        assertEquals(4, paused.status);
        assertEquals(2, paused.errCode);
        // The progress file must survive the pause for the second run to resume from it.
        assertNotNull("progress saved", new ProgressStore().load(paused.callable.task));

        Store second = new Store();
        Run resumed = run(OLD_APK, patch, newApk, algorithm, second);
        assertNewApkMade(resumed);
        assertEquals(1, resumed.callable.report.resumed);
        return second;
    }

    @Test
    public void fullFilePatchPausesAndResumes() throws Exception {
        // With the pause at entry count 2, every save after resuming must report more than 2
        // entries.
        Store resumed = pauseAndResume(PATCH_32, 32, p -> p.successEntryCount == 2);
        for (int[] save : resumed.saves) {
            assertTrue("entries 1 and 2 were skipped", save[0] > 2);
        }
        // A resume fails at the skip when the patch gives entry 1 more data than it holds.
        Files.delete(newApk.toPath());
        Store first = new Store();
        first.pauseWhen = p -> p.successEntryCount == 2;
        run(OLD_APK, PATCH_32, newApk, 32, first);
        // Offset 37 + name length is one byte past the end of the flag, which lies at 36 + name
        // length. Writing Integer.MAX_VALUE there gives the resumed skip far more data than the
        // patch holds.
        String entry1TooLong = patchWith(PATCH_32, 37 + unzipped(PATCH_32).getInt(12), Integer.MAX_VALUE);
        // The first run's saved progress is still on disk, so this run resumes and must fail with
        // -24.
        assertFailed(run(OLD_APK, entry1TooLong, newApk, 32, new Store()), -24, "entry 1 too long");
    }

    @Test
    public void bsdiffPatchPausesAndResumes() throws Exception {
        int[] pausedAt = new int[1];
        // The predicate stores each tested position before comparing it, so pausedAt ends up
        // holding the position of the save that paused the run.
        Store resumed = pauseAndResume(PATCH_64, 64, p -> (pausedAt[0] = p.hasReadLength) > 0);
        for (int[] save : resumed.saves) {
            assertTrue("bspatch went on from " + pausedAt[0], save[1] > pausedAt[0]);
        }
        // Paused once bspatch is done: the resumed run skips the diff and the deflating.
        Files.delete(newApk.toPath());
        // A run resumed after stage 2 makes no saves, so the second store's list stays empty.
        assertTrue(pauseAndResume(PATCH_64, 64, p -> p.stage == 2).saves.isEmpty());
    }

    @Test
    public void progressWithoutItsFilesIsDropped() throws Exception {
        Store first = new Store();
        // Pauses at the very first save.
        first.pauseWhen = p -> true;
        assertEquals(4, run(OLD_APK, PATCH_32, newApk, 32, first).status);
        // Deleting the merging APK leaves saved progress whose files are gone.
        Files.delete(Paths.get(new PatchPaths(OLD_APK, newApk.getPath()).getMergingApkPath()));

        // This run uses the same new APK path and finds that progress. It must ignore it, start
        // over (resumed stays 0) and still produce the right APK.
        Run run = run(PATCH_32, 32);
        assertNewApkMade(run);
        assertEquals(0, run.callable.report.resumed);
    }
}
