/*
 * Fields follow the ZIP local header order after the signature; the short fields hold unsigned
 * 16-bit values, so readers mask them with 0xffff.
 */
package com.tencent.ysdk.shell;

/**
 * A ZIP local file header of the new APK, without its signature.
 */
public class LocalFileHeader {
    /** Version, flags, method, time, date. */
    public short version;
    public short flags;
    public short compressionMethod;
    public short lastModTime;
    public short lastModDate;
    /** CRC-32, compressed and uncompressed size. */
    public int crc32;
    public int compressedSize;
    public int uncompressedSize;
    /** Name and extra field lengths, then the name and the extra field. */
    public short fileNameLength;
    public short extraFieldLength;
    public byte[] fileName;
    public byte[] extraField;
}
