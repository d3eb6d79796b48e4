/*
 * Parses the unzipped patch strictly in stream order: a header, a flag, then entries and records
 * as the caller asks for them. The patch's own values are read big-endian through DataInputStream.
 * ZIP headers of the new APK are read little-endian by reversing bytes. Only the header, a count
 * of entries read and the unread part of the current entry's data are kept. getPatchFileHeader
 * must therefore come first, and entry data must be read or skipped before the next header.
 */
package com.tencent.ysdk.shell;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

/**
 * Reads the parts of the unzipped patch in their order. It reads nothing ahead of what it returns,
 * so that bspatch and skip() can read the same stream directly.
 */
public class PatchDataReader extends DataInputStream {
    private PatchFileHeader header;
    private int entries;
    /** Bytes of the current full-file entry's data not read yet. */
    private int dataLeft;

    public PatchDataReader(InputStream in) {
        super(in);
    }

    /** The header. */
    public PatchFileHeader getPatchFileHeader() throws IOException {
        header = new PatchFileHeader();
        header.signature = readInt();
        header.versionCode = readInt();
        header.patchAlgorithm = readInt();
        header.versionNameLength = readInt();
        // versionNameLength is taken as read; a negative value makes the allocation throw.
        header.versionName = new byte[header.versionNameLength];
        readFully(header.versionName);
        header.entryCount = readInt();
        header.newApkSize = readInt();
        header.bsdiffRecordCount = readInt();
        header.oldEntryFileSize = readInt();
        return header;
    }

    /** The flag after the header. */
    public PatchFlag getPatchFlag() throws IOException {
        PatchFlag flag = new PatchFlag();
        flag.flag = readInt();
        return flag;
    }

    /** The next full-file entry, its data left to readEntryData; null after the last. */
    public EntryHeader getNextEntry() throws IOException {
        // Any data the caller left unread is skipped first, so the stream sits at the next entry's
        // type byte.
        skipEntryData();
        // Uses the header from getPatchFileHeader; after entryCount entries, null is returned
        // without reading anything.
        if (entries == header.entryCount) {
            return null;
        }
        EntryHeader entry = new EntryHeader();
        entry.dataType = readByte();
        entry.dataSize = readInt();
        entry.localFileHeader = readLocalHeader();
        entry.dataDescriptor = readDescriptor(entry.localFileHeader);
        dataLeft = entry.dataSize;
        entries++;
        return entry;
    }

    /** Reads the current full-file entry's data; 0 once it is all read. */
    public int readEntryData(byte[] buf, int off, int len) throws IOException {
        // Once dataLeft is 0, the read asks for 0 bytes and returns 0, which is how callers see
        // the end; a stream end while bytes are still owed throws.
        int n = read(buf, off, Math.min(len, dataLeft));
        if (n < 0) {
            throw new EOFException("patch ended in an entry's data");
        }
        dataLeft -= n;
        return n;
    }

    /** Skips what is left of the current full-file entry's data. */
    public void skipEntryData() throws IOException {
        while (dataLeft > 0) {
            // skipBytes may skip fewer bytes than asked, so the loop repeats until dataLeft is 0;
            // GzipStream.skip throws EOFException if the patch runs out.
            dataLeft -= skipBytes(dataLeft);
        }
    }

    /** Entries read so far. */
    public int getReadEntryCount() {
        return entries;
    }

    /** Bytes of the unzipped patch read so far. */
    public long getPosition() {
        // Requires the wrapped stream to be a GzipStream; the count includes bytes that bspatch
        // read from it directly.
        return ((GzipStream) in).count;
    }

    /** The bsdiff records. */
    public List<BsdiffRecord> getBsdiffRecords() throws IOException {
        List<BsdiffRecord> records = new ArrayList<>();
        for (int i = 0; i < header.bsdiffRecordCount; i++) {
            BsdiffRecord record = new BsdiffRecord();
            record.oldOffset = readInt();
            record.compressedSize = readInt();
            record.uncompressedSize = readInt();
            record.method = readInt();
            records.add(record);
        }
        return records;
    }

    /** The compress records. */
    public List<EntryRecord> getCompressRecords() throws IOException {
        List<EntryRecord> records = new ArrayList<>();
        // Also uses bsdiffRecordCount, so there are as many compress records as bsdiff records.
        for (int i = 0; i < header.bsdiffRecordCount; i++) {
            EntryRecord record = new EntryRecord();
            record.offset = readInt();
            record.level = readInt();
            record.uncompressedSize = readInt();
            record.compressedSize = readInt();
            record.crc = readInt();
            record.method = readInt();
            records.add(record);
        }
        return records;
    }

    /** The next bsdiff entry; the caller reads a type 1 entry's data. */
    public CurrentEntry getNextEntry64() throws IOException {
        // Unlike getNextEntry, this makes no count check and leaves dataLeft alone, so the caller
        // must consume a type 1 entry's data before the next call.
        CurrentEntry entry = new CurrentEntry();
        entry.dataType = readByte();
        entry.oldDataOffset = readInt();
        entry.oldDataLength = readInt();
        entry.localFileHeader = readLocalHeader();
        entry.dataDescriptor = readDescriptor(entry.localFileHeader);
        entries++;
        return entry;
    }

    private LocalFileHeader readLocalHeader() throws IOException {
        if (readIntLE() != 0x04034b50) {
            throw new ZipException("no local file header at " + getPosition());
        }
        LocalFileHeader h = new LocalFileHeader();
        h.version = readShortLE();
        h.flags = readShortLE();
        h.compressionMethod = readShortLE();
        h.lastModTime = readShortLE();
        h.lastModDate = readShortLE();
        h.crc32 = readIntLE();
        h.compressedSize = readIntLE();
        h.uncompressedSize = readIntLE();
        h.fileNameLength = readShortLE();
        h.extraFieldLength = readShortLE();
        // Lengths are masked to unsigned, so a stored 0xffff allocates 65535 bytes rather than a
        // negative size.
        h.fileName = new byte[h.fileNameLength & 0xffff];
        readFully(h.fileName);
        h.extraField = new byte[h.extraFieldLength & 0xffff];
        readFully(h.extraField);
        return h;
    }

    /** The data descriptor that follows a header with flag bit 3, else null. */
    private DataDescriptor readDescriptor(LocalFileHeader h) throws IOException {
        // Bit 3 (value 8) of the flags marks that a descriptor follows; its signature field is
        // stored as read.
        if ((h.flags & 8) == 0) {
            return null;
        }
        DataDescriptor d = new DataDescriptor();
        d.signature = readIntLE();
        d.crc32 = readIntLE();
        d.compressedSize = readIntLE();
        d.uncompressedSize = readIntLE();
        return d;
    }

    private int readIntLE() throws IOException {
        // readInt is big-endian, so reversing gives the little-endian value: bytes 50 4B 03 04
        // read as 0x504B0304 and become 0x04034B50.
        return Integer.reverseBytes(readInt());
    }

    private short readShortLE() throws IOException {
        return Short.reverseBytes(readShort());
    }
}
