/*
 * Runs a whole ASN.1 module through ASN1Syntax2DTD and compares the DTD text with a fixed
 * expectation. The second test checks that a syntax error is reported with its position and that
 * the same translator instance then translates a new input correctly.
 */
package com.ibm.xml.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ASN1Syntax2DTDTest {

    private final ASN1Syntax2DTD dtd = new ASN1Syntax2DTD();

    private String translate(String asn1) throws Exception {
        StringWriter out = new StringWriter();
        this.dtd.translate(new StringReader(asn1), out);
        // Line separators are normalized to "\n", so the expected strings hold on any platform.
        return out.toString().replace(System.getProperty("line.separator"), "\n");
    }

    @Test
    public void translatesModule() throws Exception {
        // Imports, comments, value assignments, tags, size and value constraints, named numbers
        // and the extension marker all leave no trace in the expected DTD. The second Version
        // assignment adds no second declaration.
        String asn1 = "Cert-Module { iso(1) 2 } DEFINITIONS IMPLICIT TAGS ::= BEGIN\n"
            + "IMPORTS Name, id-x FROM Other { 1 2 } Algorithm FROM Third;\n"
            + "-- a whole-line comment\n"
            + "Certificate ::= SEQUENCE { -- the fields --\n"
            + "  version [0] EXPLICIT Version DEFAULT v1,\n"
            + "  serialNumber INTEGER (0..MAX),\n"
            + "  issuer Other.Name,\n"
            + "  validity SEQUENCE { notBefore Time, notAfter Time },\n"
            + "  extensions [3] Extensions OPTIONAL, ... }\n"
            + "Version ::= INTEGER { v1(0), v2(1) }\n"
            + "Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }\n"
            + "Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension\n"
            + "Numbers ::= SET OF INTEGER\n"
            + "id-ce OBJECT IDENTIFIER ::= { 2 5 29 }\n"
            + "Extension ::= [APPLICATION 1] IMPLICIT OCTET STRING (SIZE (1..8))\n"
            + "Empty ::= SET { }\n"
            + "Nothing ::= NULL\n"
            + "Version ::= BOOLEAN\n"
            + "END\n";
        // OPTIONAL and DEFAULT fields both become "?"; a qualified Other.Name becomes Name; each
        // field gets its own element right after its type; SET OF INTEGER yields a generated
        // _INTEGER element; an empty SET and NULL become EMPTY.
        assertEquals("<!ELEMENT Certificate (version?, serialNumber, issuer, validity, extensions?)>\n"
            + "<!ELEMENT version (Version)>\n"
            + "<!ELEMENT serialNumber (#PCDATA)>\n"
            + "<!ELEMENT issuer (Name)>\n"
            + "<!ELEMENT validity (notBefore, notAfter)>\n"
            + "<!ELEMENT notBefore (Time)>\n"
            + "<!ELEMENT notAfter (Time)>\n"
            + "<!ELEMENT extensions (Extensions)>\n"
            + "<!ELEMENT Version (#PCDATA)>\n"
            + "<!ELEMENT Time (utcTime | generalTime)>\n"
            + "<!ELEMENT utcTime (#PCDATA)>\n"
            + "<!ELEMENT generalTime (#PCDATA)>\n"
            + "<!ELEMENT Extensions (Extension)*>\n"
            + "<!ELEMENT Numbers (_INTEGER)*>\n"
            + "<!ELEMENT _INTEGER (#PCDATA)>\n"
            + "<!ELEMENT Extension (#PCDATA)>\n"
            + "<!ELEMENT Empty EMPTY>\n"
            + "<!ELEMENT Nothing EMPTY>\n", translate(asn1));
    }

    @Test
    public void syntaxErrorThenSecondInput() throws Exception {
        try {
            translate("M DEFINITIONS ::= BEGIN\nT ::= SEQUENCE { a INTEGER\nEND\n");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3, column 1"));
        }
        // Two modules in one input both translate; ANY DEFINED BY becomes ANY, and the inner
        // anonymous SEQUENCE OF gets a _SEQUENCE element declared after its own _OBJECT_IDENTIFIER
        // child.
        assertEquals("<!ELEMENT T ANY>\n<!ELEMENT L (_SEQUENCE)*>\n"
            + "<!ELEMENT _OBJECT_IDENTIFIER (#PCDATA)>\n<!ELEMENT _SEQUENCE (_OBJECT_IDENTIFIER)*>\n",
            translate("A DEFINITIONS ::= BEGIN T ::= ANY DEFINED BY id END\n"
                + "B DEFINITIONS ::= BEGIN EXPORTS L; L ::= SEQUENCE OF SEQUENCE OF OBJECT IDENTIFIER END"));
    }
}
