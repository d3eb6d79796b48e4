package com.tencent.ysdk.shell;

/**
 * An entry of a full-file (32) patch.
 */
public class EntryHeader {
    public LocalFileHeader a;
    /** Present when flag bit 3 is set. */
    public DataDescriptor b;
    /** 0 no data, 1 data in the patch, 2 data from the old APK. */
    public byte c;
    /** Size of the data in the patch. */
    public int d;

    /** Size of the local header. */
    public int a() {
        return 30 + a.k.length + a.l.length;
    }
}
