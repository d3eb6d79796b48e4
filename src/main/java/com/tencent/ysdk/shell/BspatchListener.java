package com.tencent.ysdk.shell;

/**
 * Follows Bspatch as it makes the new-entries file.
 */
public interface BspatchListener {
    /** Compress records 0..index are complete in the new-entries file. */
    void onEntryPatched(int index);

    /**
     * After each control block: new-entries bytes made, new-entries size, diff bytes read (with
     * the size field), old position.
     */
    boolean onProgress(int hasReadLength, int totalLength, int totalDiffInfoSize, int totalCompressInfoSize);
}
