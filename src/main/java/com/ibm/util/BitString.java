package com.ibm.util;

/** A BIT STRING value: whole bytes whose last one may leave trailing bits unused. */
public class BitString {

    private byte[] bytes;
    private int unusedBits;

    /** Creates a bit string from its bytes, the first bit being the high bit of byte 0. */
    public BitString(byte[] bytes, int unusedBits) {
        this.bytes = bytes;
        this.unusedBits = unusedBits;
    }

    /** Returns the bits as '0' and '1' characters, the unused trailing bits left out. */
    public String toString() {
        int n = this.bytes.length * 8 - this.unusedBits;
        StringBuffer buf = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            buf.append((this.bytes[i / 8] & (0x80 >> (i % 8))) == 0 ? '0' : '1');
        }
        return buf.toString();
    }
}
