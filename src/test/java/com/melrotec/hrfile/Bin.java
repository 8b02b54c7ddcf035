package com.melrotec.hrfile;

/** Little-endian test input built in code. */
final class Bin {
    final byte[] b;

    Bin(int size) {
        b = new byte[size];
    }

    Bin u16(int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        return this;
    }

    Bin u32(int off, int v) {
        u16(off, v);
        return u16(off + 2, v >>> 16);
    }

    /** Sets the mask bit that stands for each value, in the mask starting at off. */
    Bin bits(int off, int... values) {
        for (int v : values) b[off + v / 8] |= 1 << (v % 8);
        return this;
    }
}
