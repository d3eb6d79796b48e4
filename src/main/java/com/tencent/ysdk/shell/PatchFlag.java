/*
 * Holds the single int that comes right after the patch header.
 */
package com.tencent.ysdk.shell;

/**
 * The flag after the patch header; reserved, 0.
 */
public class PatchFlag {
    public int flag;
}
