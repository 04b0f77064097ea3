package com.ibm.xml.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.BERDecoder;
import com.ibm.util.Hex;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ASN12SAXTest {

    /** Records SAX events as text: [ ] for the document, tags with attributes, characters. */
    static class Recorder extends DefaultHandler {
        StringBuilder out = new StringBuilder();
        public void startDocument() { out.append('['); }
        public void endDocument() { out.append(']'); }
        public void startElement(String u, String l, String q, Attributes a) {
            out.append('<').append(q);
            for (int i = 0; i < a.getLength(); i++) {
                out.append(' ').append(a.getQName(i)).append("=\"").append(a.getValue(i)).append('"');
            }
            out.append('>');
        }
        public void endElement(String u, String l, String q) { out.append("</").append(q).append('>'); }
        public void characters(char[] ch, int s, int n) { out.append(ch, s, n); }
    }

    /** SEQUENCE { INTEGER -129, BOOLEAN TRUE, OID, OCTET STRING, UTCTime, [200] primitive,
     *  [1] constructed of indefinite length holding NULL, segmented BIT STRING } */
    static final String BER = "303F" + "0202FF7F" + "0101FF" + "06092A864886F70D010101" + "040201AB"
        + "1711" + "3035303330373039303430352B30353330" + "9F814802CAFE" + "A1800500" + "0000"
        + "2308030200A5030204F0";

    static String sax(String hex) throws SAXException {
        Recorder r = new Recorder();
        ASN12SAX a = new ASN12SAX(r);
        a.setPartialDecoding(true);
        a.setByteArray(Hex.toByteArray(hex));
        a.start();
        return r.out.toString();
    }

    @Test
    public void testEvents() throws Exception {
        Recorder r = new Recorder();
        ASN12SAX a = new ASN12SAX(r);
        a.setByteArray(Hex.toByteArray(BER));
        a.start();
        assertEquals("[<_SEQUENCE><_INTEGER>-129</_INTEGER><_BOOLEAN>TRUE</_BOOLEAN>"
            + "<_OBJECT_IDENTIFIER>1.2.840.113549.1.1.1</_OBJECT_IDENTIFIER>"
            + "<_OCTET_STRING>01AB</_OCTET_STRING><_UTCTime>050307090405+0530</_UTCTime>"
            + "<_CONTEXT tagNum=\"200\" valueEncoding=\"PRIMITIVE\">CAFE</_CONTEXT>"
            + "<_CONTEXT tagNum=\"1\" valueEncoding=\"CONSTRUCTED\"><_NULL></_NULL></_CONTEXT>"
            + "<_BIT_STRING>101001011111</_BIT_STRING></_SEQUENCE>]", r.out.toString());

        r = new Recorder();
        a = new ASN12SAX(r);
        a.setEncoding("base64");
        a.setPartialDecoding(true);
        a.setInputStream(new ByteArrayInputStream(Hex.toByteArray(BER)));
        a.start();
        assertEquals("<_SEQUENCE><_INTEGER>-129</_INTEGER><_BOOLEAN>TRUE</_BOOLEAN>"
            + "<_OBJECT_IDENTIFIER>1.2.840.113549.1.1.1</_OBJECT_IDENTIFIER>"
            + "<_OCTET_STRING encoding=\"base64\">Aas=</_OCTET_STRING><_UTCTime>050307090405+0530</_UTCTime>"
            + "<_CONTEXT tagNum=\"200\" valueEncoding=\"PRIMITIVE\" encoding=\"base64\">yv4=</_CONTEXT>"
            + "<_CONTEXT tagNum=\"1\" valueEncoding=\"CONSTRUCTED\"><_NULL></_NULL></_CONTEXT>"
            + "<_BIT_STRING encoding=\"base64\" length=\"12\">pfA=</_BIT_STRING></_SEQUENCE>",
            r.out.toString());

        try {
            sax(BER.substring(0, BER.length() - 2));
            fail("truncated input decoded");
        } catch (SAXException e) {
            assertTrue(e.getException() instanceof ASN1Exception);
        }
    }

    @Test
    public void testBase64RoundTrip() {
        for (String bits : new String[] { "101001011111", "10000001", "1" }) {
            assertEquals(bits, Base64.decodeBitString(Base64.encodeBitString(bits), bits.length()));
        }
        assertEquals("00FF10AB", Base64.decodeOctetString(Base64.encodeOctetString("00FF10AB")));
    }

    @Test
    public void testRealForms() throws Exception {
        // binary base 2; base 16 negative with scale factor and 2-byte exponent; base 8 with
        // exponent length octet; decimal NR3 with comma; special +INF; zero
        String[] hex = { "090380FB05", "0904E5000103", "090493010102", "09080320312C35452B32",
            "090140", "0900" };
        String[] text = { "0.15625", "-96.0", "16.0", "150.0", "Infinity", "0.0" };
        for (int i = 0; i < hex.length; i++) {
            assertEquals("<_REAL>" + text[i] + "</_REAL>", sax(hex[i]));
        }
    }

    @Test
    public void testTimesAndSegments() throws Exception {
        // GeneralizedTime with a fraction of the hour and an offset in hours and minutes
        assertEquals("<_GeneralizedTime>20050307091500-0130</_GeneralizedTime>",
            sax("1812" + Hex.toString("2005030709.25-0130".getBytes("US-ASCII"))));
        // Nested segments of indefinite and definite length, read by the decoder itself
        BERDecoder d = new BERDecoder(Hex.toByteArray("2380030200A52304030204F00000"));
        assertEquals("101001011111", d.decodeBitString().toString());
    }

    @Test
    public void testConstructedCharacterStrings() throws Exception {
        // Segments of a constructed character string are OCTET STRINGs: "Hel" and "lo!"
        assertEquals("<_PrintableString>Hello!</_PrintableString>", sax("130648656C6C6F21"));
        assertEquals("<_PrintableString>Hello!</_PrintableString>", sax("330A040348656C04036C6F21"));
        Recorder r = new Recorder();
        ASN12SAX a = new ASN12SAX(r);
        a.setInputStream(new ByteArrayInputStream(Hex.toByteArray("3680040348656C04036C6F210000")));
        a.start();
        assertEquals("[<_IA5String>Hello!</_IA5String>]", r.out.toString());
    }

    @Test
    public void testMalformed() throws Exception {
        String[] bad = {
            "0285FFFFFFFFFF",           // length too large
            "3003020501",               // length past the enclosing value
            "0280",                     // indefinite length on a primitive
            "30800201050001",           // end-of-contents with a length
            "1FFFFFFFFF7F00",           // tag number too large
            "0901B0",                   // reserved REAL base
            "0300",                     // BIT STRING without its unused-bits byte
            "060186",                   // OID ending inside a subidentifier
            "0A0500FFFFFFFF",           // ENUMERATED beyond int
            "170D3035313330373039303430355A", // month 13
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                sax(bad[i]);
                fail("decoded " + bad[i]);
            } catch (SAXException e) {
                assertTrue(bad[i], e.getException() instanceof ASN1Exception);
            }
        }
        String[] direct = { "2308030204F0030200A5", "0101FF" }; // unused bits mid-segment; wrong tag
        for (int i = 0; i < direct.length; i++) {
            try {
                BERDecoder d = new BERDecoder(Hex.toByteArray(direct[i]));
                if (i == 0) d.decodeBitString(); else d.decodeInteger();
                fail("decoded " + direct[i]);
            } catch (ASN1Exception e) {
                // expected
            }
        }
    }
}
