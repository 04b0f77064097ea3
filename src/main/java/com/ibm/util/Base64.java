package com.ibm.util;

/** Base64 text of byte arrays, on java.util.Base64. */
public class Base64 {

    /** Returns the bytes as base64 text. */
    public static String toString(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Returns the bytes of base64 text; line breaks and other white space are skipped. */
    public static byte[] toByteArray(String str) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}
