package com.tencent.ysdk.shell;

/**
 * A ZIP data descriptor: signature, CRC-32, compressed and uncompressed size.
 */
public class DataDescriptor {
    public int a;
    public int b;
    public int c;
    public int d;
}
