package com.tencent.ysdk.shell;

/**
 * A ZIP local file header of the new APK, without its signature.
 */
public class LocalFileHeader {
    /** Version, flags, method, time, date. */
    public short a;
    public short b;
    public short c;
    public short d;
    public short e;
    /** CRC-32, compressed and uncompressed size. */
    public int f;
    public int g;
    public int h;
    /** Name and extra field lengths, then the name and the extra field. */
    public short i;
    public short j;
    public byte[] k;
    public byte[] l;
}
