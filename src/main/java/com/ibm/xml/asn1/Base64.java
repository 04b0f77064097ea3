/*
 * Converts between the text forms used for ASN.1 bit strings (0/1 characters) and octet strings
 * (hex) and base64, using com.ibm.util.Base64 and Hex. Bits are packed most significant first,
 * eight per byte, and the last byte is zero-padded. That padding is why decoding a bit string
 * needs its bit count.
 */
package com.ibm.xml.asn1;

import com.ibm.util.Hex;

public class Base64 {
    
    /** Decodes base64-encoded bitstring. */
    public static String decodeBitString(String str, int len) {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = com.ibm.util.Base64.toByteArray(str);
        // -128 is the byte with only its top bit set.
        byte[] masks = { -128, 64, 32, 16, 8, 4, 2, 1 };
        int i = 0, j = 0, k = 0;
        // Reads exactly len bits; a len larger than eight times the decoded byte count makes
        // bytes[k] throw ArrayIndexOutOfBoundsException.
        while (i < len) {
            if (j >= 8) {
                j = 0;
                k++;
            }
            if ((bytes[k] & masks[j]) == 0) {
                buf.append('0');
            } else {
                buf.append('1');
            }
            i++;
            j++;
        }
        return buf.toString();
    }

    /** Decodes base64-encoded octetstring. */
    public static String decodeOctetString(String str) {
        return Hex.toString(com.ibm.util.Base64.toByteArray(str));
    }

    /** Encodes bitstring. */
    public static String encodeBitString(String str) {
        String result = "";
        // The byte count rounds up. For example, 10 bits give 2 bytes: the second byte holds bits
        // 8 and 9 in its two top positions.
        int l = str.length() / 8;
        if (str.length() % 8 > 0) l++;
        // Empty input returns the empty string without calling the base64 encoder.
        if (l > 0) {
            byte[] masks = { -128, 64, 32, 16, 8, 4, 2, 1 };
            byte[] bytes = new byte[l];
            // j starts at 8 so the first pass moves to byte 0. Any character other than '1' counts
            // as a 0 bit.
            int i = 0, j = 8, k=-1;
            while (i < str.length()) {
                if (j >= 8) {
                    j = 0;
                    k++;
                    bytes[k] = 0;
                }
                if (str.charAt(i) == '1') {
                    bytes[k] |= masks[j];
                }
                i++;
                j++;
            }
            result = com.ibm.util.Base64.toString(bytes);
        }
        return result;
    }

    /** Encodes octetstring. */
    public static String encodeOctetString(String str) {
        return com.ibm.util.Base64.toString(Hex.toByteArray(str));
    }

}
