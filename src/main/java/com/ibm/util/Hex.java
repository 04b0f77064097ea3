package com.ibm.util;

/** Hexadecimal text of byte arrays. */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Returns the bytes as hex text, two digits a byte. */
    public static String toString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /** Returns the bytes of hex text; an odd last digit is the high half of a byte. */
    public static byte[] toByteArray(String str) {
        byte[] bytes = new byte[(str.length() + 1) / 2];
        for (int i = 0; i < str.length(); i++) {
            int d = Character.digit(str.charAt(i), 16);
            if (d < 0) throw new IllegalArgumentException("Not a hex digit: " + str.charAt(i));
            bytes[i / 2] |= (i % 2 == 0) ? d << 4 : d;
        }
        return bytes;
    }
}
