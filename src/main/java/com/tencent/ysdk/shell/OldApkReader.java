/*
 * Maps each entry name of the old APK to its stored size and local header offset, read once from
 * the central directory. The end record is found by scanning backward from the end of the file.
 * The directory is then read in one piece and walked header by header. Data offsets are worked out
 * on demand from the local header, whose lengths can differ from the central one's.
 */
package com.tencent.ysdk.shell;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;

/**
 * Finds the old APK's entries through its central directory.
 */
public class OldApkReader {
    /** The old APK, to read entries' data from. */
    public final RafStream stream;
    /** Stored size and local header offset of each entry. */
    private final Map<String, int[]> entries = new HashMap<>();

    public OldApkReader(String path) throws IOException {
        stream = new RafStream(path);
        try {
            RandomAccessFile file = stream.file;
            // An end record is 22 bytes and may be followed by a comment of at most 0xffff bytes,
            // so that much tail always holds it.
            int tailSize = (int) Math.min(file.length(), 22 + 0xffff);
            ByteBuffer tail = read(file, file.length() - tailSize, tailSize);
            int end = tailSize - 22;
            // Scans from the last place where a full end record fits back to the start of the
            // tail.
            while (end >= 0 && tail.getInt(end) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                throw new ZipException("no end of central directory in " + path);
            }
            // Offsets in the end record: entry count at 10, directory size at 12, directory offset
            // at 16.
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer dir = read(file, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int i = 0, p = 0; i < count; i++) {
                int nameLength = dir.getShort(p + 28) & 0xffff;
                String name = new String(dir.array(), p + 46, nameLength, StandardCharsets.UTF_8);
                entries.put(name, new int[]{dir.getInt(p + 20), dir.getInt(p + 42)});
                // Example: a header with a 10-byte name, a 4-byte extra field and no comment moves
                // p on by 60.
                p += 46 + nameLength + (dir.getShort(p + 30) & 0xffff) + (dir.getShort(p + 32) & 0xffff);
            }
        } catch (IOException | RuntimeException e) {
            // The file is closed on failure, since the caller never gets an object to close it
            // through.
            stream.close();
            throw e;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long pos, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(pos);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int[] entry(String name) throws ZipException {
        int[] entry = entries.get(name);
        if (entry == null) {
            throw new ZipException("old APK has no entry " + name);
        }
        return entry;
    }

    /** Stored size of the entry's data. */
    public int getEntrySize(String name) throws ZipException {
        return entry(name)[0];
    }

    /** Where the entry's data starts: after its local header. */
    public int getEntryDataOffset(String name) throws IOException {
        int offset = entry(name)[1];
        ByteBuffer lengths = read(stream.file, offset + 26, 4);
        // Example: a local header at 1000 with a 10-byte name and a 4-byte extra field gives data
        // at 1044.
        return offset + 30 + (lengths.getShort(0) & 0xffff) + (lengths.getShort(2) & 0xffff);
    }

    /** Closes the file. */
    public void close() throws IOException {
        stream.close();
    }
}
