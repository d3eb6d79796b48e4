/*
 * One new APK entry from a full-file patch, filled by PatchDataReader.getNextEntry.
 */
package com.tencent.ysdk.shell;

/**
 * An entry of a full-file (32) patch.
 */
public class EntryHeader {
    public LocalFileHeader localFileHeader;
    /** Present when flag bit 3 is set. */
    public DataDescriptor dataDescriptor;
    /** 0 no data, 1 data in the patch, 2 data from the old APK. */
    public byte dataType;
    /** Size of the data in the patch. */
    public int dataSize;

    /** Size of the local header. */
    public int getHeaderSize() {
        // The 30 fixed bytes include the 4-byte signature; e.g. a 19-byte name with no extra field
        // gives 49.
        return 30 + localFileHeader.fileName.length + localFileHeader.extraField.length;
    }
}
