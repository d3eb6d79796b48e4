/*
 * Plain holder for the fields of a patch file's header, in the order the patch stores them; the
 * tests read signature, version, algorithm and name length as ints at offsets 0, 4, 8 and 12.
 */
package com.tencent.ysdk.shell;

/**
 * The patch's header.
 */
public class PatchFileHeader {
    /** Signature (61680), version, algorithm. */
    public int signature;
    public int versionCode;
    public int patchAlgorithm;
    /** Length of versionName, the new APK's version name in UTF-8. */
    public int versionNameLength;
    /**
     * Holds exactly versionNameLength bytes and is kept as raw bytes, not as a String.
     */
    public byte[] versionName;
    /** Entries and size of the new APK. */
    public int entryCount;
    public int newApkSize;
    /** Bsdiff records, and the size of the old-entries file. */
    public int bsdiffRecordCount;
    public int oldEntryFileSize;
}
