/*
 * A RandomAccessFile opened "rw" with helpers that write ZIP records in little-endian order at the
 * current position, skip ahead and force writes to disk.
 */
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
    public void writeLocalFileHeader(LocalFileHeader h) throws IOException {
        // The buffer size follows the arrays, while the length fields written come from the
        // header; e.g. a 19-byte name and no extra field give 49 bytes.
        ByteBuffer out = ByteBuffer.allocate(30 + h.fileName.length + h.extraField.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x04034b50).putShort(h.version).putShort(h.flags).putShort(h.compressionMethod)
                .putShort(h.lastModTime).putShort(h.lastModDate).putInt(h.crc32).putInt(h.compressedSize)
                .putInt(h.uncompressedSize).putShort(h.fileNameLength).putShort(h.extraFieldLength)
                .put(h.fileName).put(h.extraField);
        write(out.array());
    }

    /** Writes a ZIP data descriptor. */
    public void writeDataDescriptor(DataDescriptor d) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Always 16 bytes; the signature is written as the object holds it.
        out.putInt(d.signature).putInt(d.crc32).putInt(d.compressedSize).putInt(d.uncompressedSize);
        write(out.array());
    }

    /** Writes the buffer's remaining bytes. */
    public void write(ByteBuffer data) throws IOException {
        // Needs an array-backed buffer; the position is moved to the limit as if the bytes were
        // consumed.
        write(data.array(), data.arrayOffset() + data.position(), data.remaining());
        data.position(data.limit());
    }

    /** Moves on by n bytes, also past the end of the file. */
    @Override
    public int skipBytes(int n) throws IOException {
        // RandomAccessFile.skipBytes stops at the end of the file; seeking instead allows moving
        // past it, and the file grows once bytes are written there.
        seek(getFilePointer() + n);
        return n;
    }

    /** Flushes what was written to the disk. */
    public void flush() throws IOException {
        // Syncs the file descriptor, so written bytes reach the storage device before this
        // returns.
        getFD().sync();
    }

    /** The position. */
    public long getPosition() {
        try {
            return getFilePointer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Moves to pos. */
    public void setPosition(int pos) throws IOException {
        // Takes an int, so positions past Integer.MAX_VALUE cannot be set here.
        seek(pos);
    }
}
