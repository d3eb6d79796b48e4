package com.tencent.ysdk.shell;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

/**
 * Reads the parts of the unzipped patch in their order (DESIGN.md part 1). It reads nothing ahead
 * of what it returns, so that bspatch and skip() can read the same stream directly.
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
    public PatchFileHeader g() throws IOException {
        header = new PatchFileHeader();
        header.a = readInt();
        header.b = readInt();
        header.c = readInt();
        header.d = readInt();
        header.e = new byte[header.d];
        readFully(header.e);
        header.k = readInt();
        header.l = readInt();
        header.m = readInt();
        header.n = readInt();
        return header;
    }

    /** The flag after the header. */
    public PatchFlag h() throws IOException {
        PatchFlag flag = new PatchFlag();
        flag.a = readInt();
        return flag;
    }

    /** The next full-file entry, its data left to a(buf, off, len); null after the last. */
    public EntryHeader f() throws IOException {
        i();
        if (entries == header.k) {
            return null;
        }
        EntryHeader entry = new EntryHeader();
        entry.c = readByte();
        entry.d = readInt();
        entry.a = readLocalHeader();
        entry.b = readDescriptor(entry.a);
        dataLeft = entry.d;
        entries++;
        return entry;
    }

    /** Reads the current full-file entry's data; 0 once it is all read. */
    public int a(byte[] buf, int off, int len) throws IOException {
        int n = read(buf, off, Math.min(len, dataLeft));
        if (n < 0) {
            throw new EOFException("patch ended in an entry's data");
        }
        dataLeft -= n;
        return n;
    }

    /** Skips what is left of the current full-file entry's data. */
    public void i() throws IOException {
        while (dataLeft > 0) {
            dataLeft -= skipBytes(dataLeft);
        }
    }

    /** Entries read so far. */
    public int b() {
        return entries;
    }

    /** Bytes of the unzipped patch read so far. */
    public long c() {
        return ((GzipStream) in).count;
    }

    /** The bsdiff records. */
    public List<BsdiffRecord> d() throws IOException {
        List<BsdiffRecord> records = new ArrayList<>();
        for (int i = 0; i < header.m; i++) {
            BsdiffRecord record = new BsdiffRecord();
            record.a = readInt();
            record.b = readInt();
            record.c = readInt();
            record.d = readInt();
            records.add(record);
        }
        return records;
    }

    /** The compress records. */
    public List<EntryRecord> a() throws IOException {
        List<EntryRecord> records = new ArrayList<>();
        for (int i = 0; i < header.m; i++) {
            EntryRecord record = new EntryRecord();
            record.a = readInt();
            record.b = readInt();
            record.c = readInt();
            record.d = readInt();
            record.e = readInt();
            record.f = readInt();
            records.add(record);
        }
        return records;
    }

    /** The next bsdiff entry; the caller reads a type 1 entry's data. */
    public CurrentEntry e() throws IOException {
        CurrentEntry entry = new CurrentEntry();
        entry.c = readByte();
        entry.d = readInt();
        entry.e = readInt();
        entry.a = readLocalHeader();
        entry.b = readDescriptor(entry.a);
        entries++;
        return entry;
    }

    private LocalFileHeader readLocalHeader() throws IOException {
        if (readIntLE() != 0x04034b50) {
            throw new ZipException("no local file header at " + c());
        }
        LocalFileHeader h = new LocalFileHeader();
        h.a = readShortLE();
        h.b = readShortLE();
        h.c = readShortLE();
        h.d = readShortLE();
        h.e = readShortLE();
        h.f = readIntLE();
        h.g = readIntLE();
        h.h = readIntLE();
        h.i = readShortLE();
        h.j = readShortLE();
        h.k = new byte[h.i & 0xffff];
        readFully(h.k);
        h.l = new byte[h.j & 0xffff];
        readFully(h.l);
        return h;
    }

    /** The data descriptor that follows a header with flag bit 3, else null. */
    private DataDescriptor readDescriptor(LocalFileHeader h) throws IOException {
        if ((h.b & 8) == 0) {
            return null;
        }
        DataDescriptor d = new DataDescriptor();
        d.a = readIntLE();
        d.b = readIntLE();
        d.c = readIntLE();
        d.d = readIntLE();
        return d;
    }

    private int readIntLE() throws IOException {
        return Integer.reverseBytes(readInt());
    }

    private short readShortLE() throws IOException {
        return Short.reverseBytes(readShort());
    }
}
