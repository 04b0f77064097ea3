package com.ibm.asn1;

/** Thrown when ASN.1 data is malformed or cannot be read. */
public class ASN1Exception extends Exception {

    /** Creates an exception with a message. */
    public ASN1Exception(String message) {
        super(message);
    }

    /** Creates an exception with a message and the failure that caused it. */
    public ASN1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
