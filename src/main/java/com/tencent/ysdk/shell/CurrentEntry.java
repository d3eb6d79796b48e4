/*
 * One new APK entry from a bsdiff-style patch, filled by PatchDataReader.getNextEntry64; dataType
 * tells where the entry's data comes from.
 */
package com.tencent.ysdk.shell;

/**
 * An entry of a bsdiff (64, 128) patch.
 */
public class CurrentEntry {
    public LocalFileHeader localFileHeader;
    /** Present when flag bit 3 is set. */
    public DataDescriptor dataDescriptor;
    /** 0 no data, 1 data in the patch, 2 data from the old APK, 3 data a compress record makes. */
    public byte dataType;
    /** Offset and length of the data in the old APK (type 2). */
    public int oldDataOffset;
    public int oldDataLength;
}
