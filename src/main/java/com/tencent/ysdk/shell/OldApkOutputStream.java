package com.tencent.ysdk.shell;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the merging APK at a position. Opening keeps what the file holds, so a resumed run
 * writes on from where the last one stopped.
 */
public class OldApkOutputStream extends RandomAccessFile {

    public OldApkOutputStream(String path) throws FileNotFoundException {
        super(path, "rw");
    }

    /** Writes a ZIP local file header. */
    public void a(LocalFileHeader h) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(30 + h.k.length + h.l.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x04034b50).putShort(h.a).putShort(h.b).putShort(h.c).putShort(h.d).putShort(h.e)
                .putInt(h.f).putInt(h.g).putInt(h.h).putShort(h.i).putShort(h.j).put(h.k).put(h.l);
        write(out.array());
    }

    /** Writes a ZIP data descriptor. */
    public void a(DataDescriptor d) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(d.a).putInt(d.b).putInt(d.c).putInt(d.d);
        write(out.array());
    }

    /** Writes the buffer's remaining bytes. */
    public void b(ByteBuffer data) throws IOException {
        write(data.array(), data.arrayOffset() + data.position(), data.remaining());
        data.position(data.limit());
    }

    /** Moves on by n bytes, also past the end of the file. */
    @Override
    public int skipBytes(int n) throws IOException {
        seek(getFilePointer() + n);
        return n;
    }

    /** Flushes what was written to the disk. */
    public void a() throws IOException {
        getFD().sync();
    }

    /** The position. */
    public long b() {
        try {
            return getFilePointer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Moves to pos. */
    public void a(int pos) throws IOException {
        seek(pos);
    }
}
