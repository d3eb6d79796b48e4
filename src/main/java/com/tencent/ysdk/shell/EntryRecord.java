package com.tencent.ysdk.shell;

/**
 * A new entry that bspatch makes: offset of its data in the new APK, deflate level, uncompressed
 * size, compressed size, CRC-32 and method (0 stored, 8 deflated).
 */
public class EntryRecord {
    public int a;
    public int b;
    public int c;
    public int d;
    public int e;
    public int f;
}
