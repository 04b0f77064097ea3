package com.ibm.asn1;

/**
 * Reads the int tags that {@link BERDecoder#peekNextTag} returns: the tag class sits in the two
 * highest bits and the tag number in the others, so a universal tag equals its tag number.
 */
public class ASN1Tag {

    /** The largest tag number an int tag can carry. */
    static final int MAX_NUMBER = 0x3FFFFFFF;

    /** Returns the tag class: 0 universal, 1 application, 2 context-specific, 3 private. */
    public static int getTagClass(int tag) {
        return tag >>> 30;
    }

    /** Returns the tag number within its class. */
    public static int getTagNumber(int tag) {
        return tag & MAX_NUMBER;
    }

    /** Returns the int tag of a tag class and a tag number. */
    static int makeTag(int tagClass, int number) {
        return (tagClass << 30) | number;
    }
}
