/*
 * One compress record read by PatchDataReader.getCompressRecords as six big-endian ints in field
 * order.
 */
package com.tencent.ysdk.shell;

/**
 * A new entry that bspatch makes: offset of its data in the new APK, deflate level, uncompressed
 * size, compressed size, CRC-32 and method (0 stored, 8 deflated).
 */
public class EntryRecord {
    public int offset;
    public int level;
    public int uncompressedSize;
    public int compressedSize;
    public int crc;
    public int method;
}
