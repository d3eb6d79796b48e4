/*
 * Plain holder for one bsdiff record, filled field by field by PatchDataReader.getBsdiffRecords.
 */
package com.tencent.ysdk.shell;

/**
 * An old entry that bspatch reads: offset and size of its data in the old APK, its uncompressed
 * size and method (0 stored, 8 deflated).
 */
public class BsdiffRecord {
    public int oldOffset;
    public int compressedSize;
    public int uncompressedSize;
    public int method;
}
