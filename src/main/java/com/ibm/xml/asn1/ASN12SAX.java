/*
 * Walks BER data with a BERDecoder and reports each value to a SAX ContentHandler as an element.
 * Universal values are named after their ASN.1 type; application, context and private values are
 * named after their tag class. Callers set a source and options, then call start, which builds the
 * decoder and runs decode. decode peeks the next tag and dispatches to a group method. The
 * sequence and non-universal handlers call decode again until the decoder reports the end of each
 * constructed value. Primitive content becomes text, hex for octet strings, or base64 through
 * Base64 when an encoding is set.
 */
package com.ibm.xml.asn1;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.ASN1OID;
import com.ibm.asn1.ASN1Tag;
import com.ibm.asn1.BERDecoder;
import com.ibm.util.BitString;
import com.ibm.util.Hex;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Decodes BER-encoded ASN.1 data into SAX events.
 *
 * @see com.ibm.asn1.BERDecoder
 * @see org.xml.sax.ContentHandler
 */
public class ASN12SAX {
    
    /**
     * Passed as both namespace URI and local name for every element and attribute, so only the
     * qualified name carries the information.
     */
    private static final String EMPTY = "";
    
    private ContentHandler handler;
    
    private BERDecoder decoder;
    private InputStream in;
    /**
     * If both in and data are set, start decodes data, because its decoder is created second and
     * replaces the stream one.
     */
    private byte[] data;
    
    /**
     * When true, start sends no startDocument or endDocument, so the events can be placed inside a
     * document the handler is already building.
     */
    private boolean isPartial;
    /**
     * Names the text encoding applied to bit and octet string content. Null means plain text;
     * "base64" is the only name the encode methods accept, and any other name makes them throw
     * SAXException.
     */
    private String encoding;
    
    /** Constructor */
    public ASN12SAX(ContentHandler h) {
        this.handler = h;
        this.isPartial = false;
        this.encoding = null;
        this.init();
    }

    /** Initializes the fields */
    public void init() {
        // Clears the source and decoder but keeps the handler, the partial flag and the encoding,
        // so an instance can be reused by setting a new source before the next start.
        this.decoder = null;
        this.in = null;
        this.data = null;
    }

    /** Sets the specified input stream */
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /** Sets the specified byte array */
    public void setByteArray(byte[] data) {
        this.data = data;
    }

    /** Sets the flag that indicates decoding may be started from the middle. */
    public void setPartialDecoding(boolean isPartial) {
        this.isPartial = isPartial;
    }

    /** Sets the encoding format of output strings. */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** Decodes and generates SAX stream */
    public void start() throws SAXException {
        try {
            // The decoder is rebuilt from whichever source is set each time start runs.
            if (this.in != null) this.decoder = new BERDecoder(this.in);
            if (this.data != null) this.decoder = new BERDecoder(this.data);
            // With no source set, nothing is emitted, not even startDocument.
            if (this.decoder != null) {
                if (!this.isPartial) { this.handler.startDocument(); }
                // Only one top-level value is decoded; any bytes that follow it are left unread.
                this.decode();
                if (!this.isPartial) { this.handler.endDocument(); }
            }
        } catch (SAXException se) {
            // SAX errors raised by the handler pass through unchanged, while ASN1Exception and any
            // other failure are wrapped, so callers only ever see SAXException.
            throw se;
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
    
    //----------------
    // Internal Utility Methods
    //----------------

    /** Decodes data */
    private void decode() throws ASN1Exception, SAXException {
        // Class 0 is universal; application, context-specific and private tags all go to
        // decodeOther, which names them by class because their type is not known here.
        int tagCl = ASN1Tag.getTagClass(this.decoder.peekNextTag());
        switch (tagCl) {
        case 0: // universal
            decodeUniversal();
            break;
        default:
            decodeOther();
            break;
        }
    }

    /** Decodes universal data */
    private void decodeUniversal() throws ASN1Exception, SAXException {
        // The tags are grouped by how they are emitted. The first group is always primitive and
        // carries no attributes. The second may be built from segments and may carry encoding
        // attributes. The third contains nested values.
        int tag = this.decoder.peekNextTag();
        switch (tag) {
        case 1:
        case 2:
        case 5:
        case 6:
        case 9:
        case 10:
            decodeBooleanGroup(tag);
            break;
        case 3:
        case 4:
        case 7:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            decodeBitStringGroup(tag);
            break;
        case 8:
        case 16:
        case 17:
            decodeSequenceGroup(tag);
            break;
        default:
            // Universal tags not listed here, such as 11 to 15 or 28 and above, stop decoding with
            // an ASN1Exception, which start wraps in a SAXException.
            throw new ASN1Exception("Unknown tag: "+tag);
        }
    }

    /** Decodes boolean-group data */
    private void decodeBooleanGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        Attributes attrs = new AttributesImpl();
        // The start tag is sent before the value is read, so the element is already open when
        // decodeSimpleType consumes the content.
        this.handler.startElement(EMPTY, EMPTY, name, attrs);
        char[] chars = decodeSimpleType(tag);
        // Only NULL yields no characters, which gives an element with no content.
        if (chars != null) {
            this.handler.characters(chars, 0, chars.length);
        }
        this.handler.endElement(EMPTY, EMPTY, name);
    }

    /** Converts from tag type to fixed middle type name */
    private String toTypeName(int tag) throws ASN1Exception {
        // Each name is the ASN.1 type name with a leading underscore; decodeOther uses the same
        // underscore style for its class names.
        String name = null;
        switch (tag) {
        case 1: name = "_BOOLEAN"; break;
        case 2: name = "_INTEGER"; break;
        case 3: name = "_BIT_STRING"; break;
        case 4: name = "_OCTET_STRING"; break;
        case 5: name = "_NULL"; break;
        case 6: name = "_OBJECT_IDENTIFIER"; break;
        case 7: name = "_ObjectDescriptor"; break;
        case 8: name = "_EXTERNAL"; break;
        case 9: name = "_REAL"; break;
        case 10: name = "_ENUMERATED"; break;
        case 16: name = "_SEQUENCE"; break;
        case 17: name = "_SET"; break;
        case 18: name = "_NumericString"; break;
        case 19: name = "_PrintableString"; break;
        case 20: name = "_T61String"; break;
        case 21: name = "_VideotexString"; break;
        case 22: name = "_IA5String"; break;
        case 23: name = "_UTCTime"; break;
        case 24: name = "_GeneralizedTime"; break;
        case 25: name = "_GraphicString"; break;
        case 26: name = "_VisibleString"; break;
        case 27: name = "_GeneralString"; break;
        default: throw new ASN1Exception("Unknown tag: "+tag);
        }
        return name;
    }

    /** Decodes simple type data */
    private char[] decodeSimpleType(int tag) throws ASN1Exception {
        // Each case makes the decoder consume exactly one value of that type, so the caller must
        // already have peeked the matching tag. The value stays null only for NULL.
        char[] value = null;
        switch (tag) {
        case 1: {
            boolean b = this.decoder.decodeBoolean();
            // Booleans are written as TRUE or FALSE.
            value = String.valueOf(b).toUpperCase().toCharArray();
            break;
        }
        case 2: {
            BigInteger bi = this.decoder.decodeInteger();
            value = bi.toString().toCharArray();
            break;
        }
        case 3: {
            BitString bs = this.decoder.decodeBitString();
            value = bs.toString().toCharArray();
            break;
        }
        case 4: {
            byte[] bytes = this.decoder.decodeOctetString();
            // Octet strings become hex text; encodeOctetString later turns that hex back into
            // bytes when base64 is requested.
            value = Hex.toString(bytes).toCharArray();
            break;
        }
        case 5: {
            this.decoder.decodeNull();
            break;
        }
        case 6: {
            ASN1OID id = this.decoder.decodeObjectIdentifier();
            value = id.toString().toCharArray();
            break;
        }
        case 9: {
            double d = this.decoder.decodeReal();
            // Uses Java's double text form, for example 1.5 or 1.0E10.
            value = String.valueOf(d).toCharArray();
            break;
        }
        case 10: {
            int i = this.decoder.decodeEnumeration();
            value = String.valueOf(i).toCharArray();
            break;
        }
        case 18: {
            String s = this.decoder.decodeNumericString();
            value = s.toCharArray();
            break;
        }
        case 19: {
            String s = this.decoder.decodePrintableString();
            value = s.toCharArray();
            break;
        }
        case 20: {
            String s = this.decoder.decodeT61String();
            value = s.toCharArray();
            break;
        }
        case 21: {
            String s = this.decoder.decodeVideotexString();
            value = s.toCharArray();
            break;
        }
        case 22: {
            String s = this.decoder.decodeIA5String();
            value = s.toCharArray();
            break;
        }
        case 23: {
            Calendar c = this.decoder.decodeUTCTime();
            // The decoded Calendar is turned back into ASN.1 time text by toTime rather than
            // passed on as received.
            value = toUTCTime(c).toCharArray();
            break;
        }
        case 24: {
            Calendar c = this.decoder.decodeGeneralizedTime();
            value = toGeneralizedTime(c).toCharArray();
            break;
        }
        case 25: {
            String s = this.decoder.decodeGraphicString();
            value = s.toCharArray();
            break;
        }
        case 26: {
            String s = this.decoder.decodeVisibleString();
            value = s.toCharArray();
            break;
        }
        case 27: {
            String s = this.decoder.decodeGeneralString();
            value = s.toCharArray();
            break;
        }
        case 7: { // ObjectDescriptor: implicitly tagged GraphicString
            // ObjectDescriptor has the same content as GraphicString, so the decoder is told to
            // expect tag 7 in place of GraphicString's own tag before reading it.
            this.decoder.nextIsImplicit(7);
            String s = this.decoder.decodeGraphicString();
            value = s.toCharArray();
            break;
        }
        default: throw new ASN1Exception("Unknown tag: "+tag);
        }
        return value;
    }

    /** Returns GeneralizedTime formatted string */
    private String toGeneralizedTime(Calendar date) {
        return toTime(date, true);
    }

    /** Returns UTCTime formatted string */
    private String toUTCTime(Calendar date) {
        return toTime(date, false);
    }

    /** Returns formatted time */
    private String toTime(Calendar date, boolean isGT) {
        // Builds the year, then MMDDhhmmss, then an optional fraction for GeneralizedTime, then
        // either Z or a sign with hhmm.
        StringBuffer buf = new StringBuffer();
        String s = String.valueOf(date.get(Calendar.YEAR));
        int digits = (isGT) ? 4 : 2;
        // UTCTime keeps only the last two digits of the year and GeneralizedTime keeps four. A
        // year with fewer digits than that makes substring throw StringIndexOutOfBoundsException.
        buf.append(s.substring(s.length()-digits));
        // Calendar months start at zero, hence the +1.
        s = String.valueOf(date.get(Calendar.MONTH)+1);
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.DATE));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.MINUTE));
        buf.append(formatString(s, 2));
        s = String.valueOf(date.get(Calendar.SECOND));
        buf.append(formatString(s, 2));
        
        if (isGT) {
            // Not in DER-encoding, but miliseconds may be encoded in BER
            s = formatString(String.valueOf(date.get(Calendar.MILLISECOND)), 3);
            while (s.endsWith("0")) {
                s = s.substring(0, s.length()-1);
            }
            if (!s.equals("")) {
                buf.append("."+s);
            }
        }
        
        // Only ZONE_OFFSET is read, so any DST_OFFSET the Calendar holds does not appear in the
        // suffix.
        int i = date.get(Calendar.ZONE_OFFSET); // time-zone offset in milis
        if (i == 0) {
            buf.append("Z");
        } else {
            buf.append((i>0) ? "+" : "-");
            i = Math.abs(i);
            // The absolute offset is split into hours and minutes. For example, 19800000 ms gives
            // 5 hours and 30 minutes, written as +0530.
            s = String.valueOf(i/(60*60*1000)); // HH
            buf.append(formatString(s, 2));
            s = String.valueOf((i%(60*60*1000))/(60*1000)); // MM
            buf.append(formatString(s, 2));
        }
        
        return buf.toString();
    }

    /** Formats input string to the length of the second parameter */
    private String formatString(String str, int len) {
        // Left-pads with zeros up to len, and longer input is returned unchanged. For example,
        // ("7", 2) gives "07" and ("123", 2) stays "123".
        StringBuffer buf = new StringBuffer();
        int j = len - str.length();
        for (int i=0; i<j; ++i) {
            buf.append("0");
        }
        buf.append(str);
        return buf.toString();
    }

    /** Decodes bitstring-group data */
    private void decodeBitStringGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        AttributesImpl attrs = new AttributesImpl();
        char[] chars = null;
        // Strings in this group may arrive constructed, as segments. Each segment is decoded with
        // the same tag and the texts are joined.
        if (this.decoder.nextTagConstructed()) {
            // constructed
            StringBuffer sb = new StringBuffer();
            // Marking the outer tag implicit lets it be opened with decodeSequence; the loop then
            // reads each inner primitive segment until endOf reports the end.
            this.decoder.nextIsImplicit(tag);
            int seq = this.decoder.decodeSequence();
            while (!this.decoder.endOf(seq)) {
                chars = decodeSimpleType(tag);
                sb.append(chars);
            }
            chars = sb.toString().toCharArray();
        } else {
            // primitive
            chars = decodeSimpleType(tag);
        }
        
        // Attributes are collected before startElement because SAX delivers them together with the
        // start tag.
        if (this.encoding != null) {
            switch (tag) {
            case 3:
                attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", this.encoding);
                // The length is the character count of the decoded text, which encodeBitString
                // reads as one bit per character. Base64.decodeBitString needs this count back
                // because the last byte is padded.
                attrs.addAttribute(EMPTY, EMPTY, "length", "CDATA", String.valueOf(chars.length));
                chars = encodeBitString(chars, this.encoding);
                break;
            case 4:
                attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", this.encoding);
                chars = encodeOctetString(chars, this.encoding);
                break;
            }
        }
        this.handler.startElement(EMPTY, EMPTY, name, attrs);
        // Unlike the first group, characters is always sent, since every tag routed here produces
        // text.
        this.handler.characters(chars, 0, chars.length);
        this.handler.endElement(EMPTY, EMPTY, name);
    }

    /** Encodes bitstring to the specified encoding */
    private char[] encodeBitString(char[] chars, String enc) throws SAXException {
        char[] result = null;
        String s;
        // "base64" is the only name recognized; any other name throws SAXException, which start
        // passes through unchanged.
        if (enc.equals("base64")) {
            s = Base64.encodeBitString(String.valueOf(chars));
            result = s.toCharArray();
        } else {
            throw new SAXException("Unknown encoding: "+enc);
        }
        return result;
    }

    /** Encodes octetstring to the specified encoding */
    private char[] encodeOctetString(char[] chars, String enc) throws SAXException {
        char[] result = null;
        String s;
        // As with bit strings, only "base64" is recognized here.
        if (enc.equals("base64")) {
            s = Base64.encodeOctetString(String.valueOf(chars));
            result = s.toCharArray();
        } else {
            throw new SAXException("Unknown encoding: "+enc);
        }
        return result;
    }

    /** Decodes sequence-group data */
    private void decodeSequenceGroup(int tag) throws ASN1Exception, SAXException {
        String name = toTypeName(tag);
        Attributes attrs = new AttributesImpl();
        this.handler.startElement(EMPTY, EMPTY, name, attrs);
        // decodeStructuredType returns the decoder's handle for the opened value. Children are
        // decoded recursively until endOf reports that value finished, so nesting depth is bounded
        // by the Java stack.
        int seq = decodeStructuredType(tag);
        while (!this.decoder.endOf(seq)) {
            decode();
        }
        this.handler.endElement(EMPTY, EMPTY, name);
    }

    /** Decodes structured type data */
    private int decodeStructuredType(int tag) throws ASN1Exception {
        // The default case throws, so the -1 start value is never returned.
        int id = -1;
        switch (tag) {
        case 8: // EXTERNAL, constructed
            // EXTERNAL is read as a sequence whose outer tag is 8 instead of 16.
            this.decoder.nextIsImplicit(8);
            id = this.decoder.decodeSequence();
            break;
        case 16:
            id = this.decoder.decodeSequence();
            break;
        case 17:
            id = this.decoder.decodeSet();
            break;
        default: throw new ASN1Exception("Unknown tag: "+tag);
        }
        return id;
    }

    /** Decodes non-universal data */
    private void decodeOther() throws ASN1Exception, SAXException {
        int tag = this.decoder.peekNextTag();
        String name = toClassName(ASN1Tag.getTagClass(tag));
        AttributesImpl attrs = new AttributesImpl();
        // tagNum records only the tag number; the class is carried by the element name.
        attrs.addAttribute(EMPTY, EMPTY, "tagNum", "CDATA", 
            String.valueOf(ASN1Tag.getTagNumber(tag)));
        
        if (this.decoder.nextTagConstructed()) {
            // constructed
            attrs.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "CONSTRUCTED");
            this.handler.startElement(EMPTY, EMPTY, name, attrs);
            // Constructed values are opened as a sequence under their own tag, and each child is
            // decoded recursively.
            this.decoder.nextIsImplicit(tag);
            int seq = this.decoder.decodeSequence();
            while (!this.decoder.endOf(seq)) {
                decode();
            }
        } else {
            // primitive
            attrs.addAttribute(EMPTY, EMPTY, "valueEncoding", "CDATA", "PRIMITIVE");
            if (this.encoding != null) {
                attrs.addAttribute(EMPTY, EMPTY, "encoding", "CDATA", this.encoding);
            }
            this.handler.startElement(EMPTY, EMPTY, name, attrs);
            // Primitive content of unknown type is read as raw octets under its own tag and
            // emitted as hex text, or as base64 when an encoding is set.
            this.decoder.nextIsImplicit(tag);
            byte[] bytes = this.decoder.decodeOctetString();
            char[] chars = Hex.toString(bytes).toCharArray();
            if (this.encoding != null) {
                chars = encodeOctetString(chars, this.encoding);
            }
            this.handler.characters(chars, 0, chars.length);
        }
        this.handler.endElement(EMPTY, EMPTY, name);
    }
    
    /** Converts from tag class to fixed middle class name */
    private String toClassName(int tagCl) throws ASN1Exception {
        // Maps the tag class to a name; case 0 is not reached from decodeOther, because decode
        // sends universal tags elsewhere.
        String name = null;
        switch (tagCl) {
        case 0: name = "_UNIVERSAL"; break;
        case 1: name = "_APPLICATION"; break;
        case 2: name = "_CONTEXT"; break;
        case 3: name = "_PRIVATE"; break;
        default: throw new ASN1Exception("Unknown tag class: "+tagCl);
        }
        return name;
    }

}
