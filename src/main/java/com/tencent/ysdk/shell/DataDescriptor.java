/*
 * Filled from the patch by PatchDataReader and written back as it stands by OldApkOutputStream.
 */
package com.tencent.ysdk.shell;

/**
 * A ZIP data descriptor: signature, CRC-32, compressed and uncompressed size.
 */
public class DataDescriptor {
    public int signature;
    public int crc32;
    public int compressedSize;
    public int uncompressedSize;
}
