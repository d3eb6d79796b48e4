package com.tencent.ysdk.shell;

/**
 * The patch's header (DESIGN.md part 1).
 */
public class PatchFileHeader {
    /** Signature (61680), version, algorithm. */
    public int a;
    public int b;
    public int c;
    /** Length of e, the new APK's version name in UTF-8. */
    public int d;
    public byte[] e;
    /** Entries and size of the new APK. */
    public int k;
    public int l;
    /** Bsdiff records, and the size of the old-entries file. */
    public int m;
    public int n;
}
