package com.ibm.asn1;

import java.math.BigInteger;

/** An OBJECT IDENTIFIER value: its sequence of arcs. */
public class ASN1OID {

    private BigInteger[] arcs;

    /** Creates an object identifier from its arcs, the first two included. */
    public ASN1OID(BigInteger[] arcs) {
        this.arcs = arcs;
    }

    /** Returns the dotted form, e.g. 1.2.840.113549.1.1.1. */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this.arcs.length; i++) {
            if (i > 0) buf.append('.');
            buf.append(this.arcs[i]);
        }
        return buf.toString();
    }
}
