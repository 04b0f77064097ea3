package com.ibm.asn1;

import com.ibm.util.BitString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes ASN.1 values in the Basic Encoding Rules (ITU-T X.690), one value a call, reading its
 * input only as far as each call needs. Lengths may be definite or indefinite, tag numbers of any
 * size, and string types in primitive or constructed (segmented) form. Constructed values are
 * opened with {@link #decodeSequence} or {@link #decodeSet} and read until {@link #endOf} says
 * they end. Malformed input throws {@link ASN1Exception}.
 */
public class BERDecoder {

    private static final Pattern UTC_TIME =
        Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?()(Z|[+-]\\d{4})");
    private static final Pattern GENERALIZED_TIME = Pattern.compile(
        "(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?(\\d\\d)?([.,]\\d+)?(Z|[+-]\\d\\d(?:\\d\\d)?)?");

    private InputStream in;
    /** Count of bytes read so far */
    private long pos = 0;

    /** The header read ahead by peek: tag, constructed flag and length (-1: indefinite) */
    private boolean peeked = false;
    private int tag;
    private boolean constructed;
    private int length;

    /** Tag that the next decode call expects in place of its own */
    private boolean implicit = false;
    private int implicitTag;

    /** End positions of the open constructed values, -1 where the length is indefinite */
    private ArrayList<Long> ends = new ArrayList<Long>();
    /** Tags of the open constructed values, as their headers carried them */
    private ArrayList<Integer> openTags = new ArrayList<Integer>();

    /** Decodes the given bytes. */
    public BERDecoder(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    /** Decodes the bytes of the given stream. */
    public BERDecoder(InputStream in) {
        this.in = in;
    }

    /** Returns the tag of the next value, as read by {@link ASN1Tag}. */
    public int peekNextTag() throws ASN1Exception {
        peek();
        return this.tag;
    }

    /** Returns true if the next value is in constructed form. */
    public boolean nextTagConstructed() throws ASN1Exception {
        peek();
        return this.constructed;
    }

    /** Makes the next decode call accept the given tag in place of its own universal one. */
    public void nextIsImplicit(int tag) {
        this.implicit = true;
        this.implicitTag = tag;
    }

    /** Opens a SEQUENCE and returns the handle that {@link #endOf} takes. */
    public int decodeSequence() throws ASN1Exception {
        return open(16);
    }

    /** Opens a SET and returns the handle that {@link #endOf} takes. */
    public int decodeSet() throws ASN1Exception {
        return open(17);
    }

    /**
     * Returns true, and closes the value, when the constructed value of the given handle has no
     * more contents. The handle must be that of the innermost open value.
     */
    public boolean endOf(int handle) throws ASN1Exception {
        if (handle != this.ends.size() - 1) {
            throw new ASN1Exception("Not the innermost open value: " + handle);
        }
        long end = this.ends.get(handle);
        if (end >= 0) {
            if (this.peeked || this.pos < end) return false;
        } else {
            peek();
            if (this.tag != 0) return false;
            if (this.constructed || this.length != 0) {
                throw new ASN1Exception("Malformed end-of-contents");
            }
            this.peeked = false;
        }
        this.ends.remove(handle);
        this.openTags.remove(handle);
        return true;
    }

    /** Decodes a BOOLEAN. */
    public boolean decodeBoolean() throws ASN1Exception {
        byte[] b = primitive(1);
        if (b.length != 1) throw new ASN1Exception("BOOLEAN length is not 1: " + b.length);
        return b[0] != 0;
    }

    /** Decodes an INTEGER. */
    public BigInteger decodeInteger() throws ASN1Exception {
        return integer(2);
    }

    /** Decodes an ENUMERATED. */
    public int decodeEnumeration() throws ASN1Exception {
        BigInteger i = integer(10);
        if (i.bitLength() > 31) throw new ASN1Exception("ENUMERATED out of int range: " + i);
        return i.intValue();
    }

    /** Decodes a BIT STRING. */
    public BitString decodeBitString() throws ASN1Exception {
        byte[] b = string(3, true);
        return new BitString(Arrays.copyOfRange(b, 1, b.length), b[0]);
    }

    /** Decodes an OCTET STRING. */
    public byte[] decodeOctetString() throws ASN1Exception {
        return string(4, false);
    }

    /** Decodes a NULL. */
    public void decodeNull() throws ASN1Exception {
        if (primitive(5).length != 0) throw new ASN1Exception("NULL has contents");
    }

    /** Decodes an OBJECT IDENTIFIER. */
    public ASN1OID decodeObjectIdentifier() throws ASN1Exception {
        byte[] b = primitive(6);
        if (b.length == 0 || b[b.length - 1] < 0) {
            throw new ASN1Exception("Malformed OBJECT IDENTIFIER");
        }
        ArrayList<BigInteger> arcs = new ArrayList<BigInteger>();
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < b.length; i++) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7F));
            if (b[i] >= 0) {
                if (arcs.isEmpty()) {
                    // The first subidentifier holds the first two arcs as 40 * X + Y.
                    int x = v.min(BigInteger.valueOf(80)).intValue() / 40;
                    arcs.add(BigInteger.valueOf(x));
                    v = v.subtract(BigInteger.valueOf(40 * x));
                }
                arcs.add(v);
                v = BigInteger.ZERO;
            }
        }
        return new ASN1OID(arcs.toArray(new BigInteger[arcs.size()]));
    }

    /** Decodes a REAL in its binary, decimal or special form. */
    public double decodeReal() throws ASN1Exception {
        byte[] b = primitive(9);
        if (b.length == 0) return 0.0;
        int first = b[0] & 0xFF;
        if ((first & 0x80) != 0) {
            // Binary: sign, base 2, 8 or 16, scale factor F, exponent E, mantissa N.
            int base = (first >> 4) & 3;
            if (base == 3) throw new ASN1Exception("Reserved REAL base");
            int i = 1, elen = (first & 3) + 1;
            if (elen == 4) {
                if (b.length < 2) throw new ASN1Exception("Malformed REAL exponent");
                elen = b[1] & 0xFF;
                i = 2;
            }
            if (elen == 0 || b.length < i + elen) throw new ASN1Exception("Malformed REAL exponent");
            BigInteger e = new BigInteger(Arrays.copyOfRange(b, i, i + elen));
            BigInteger n = new BigInteger(1, Arrays.copyOfRange(b, i + elen, b.length));
            int shift = Math.max(0, n.bitLength() - 62);
            long exp = (e.bitLength() > 31) ? e.signum() * (1L << 31) : e.longValue();
            exp = exp * (base == 0 ? 1 : base + 2) + ((first >> 2) & 3) + shift;
            exp = Math.max(-5000, Math.min(5000, exp));
            double d = Math.scalb((double) n.shiftRight(shift).longValue(), (int) exp);
            return ((first & 0x40) != 0) ? -d : d;
        }
        if ((first & 0x40) != 0) {
            switch (first) {
            case 0x40: return Double.POSITIVE_INFINITY;
            case 0x41: return Double.NEGATIVE_INFINITY;
            case 0x42: return Double.NaN;
            case 0x43: return -0.0;
            default: throw new ASN1Exception("Unknown special REAL: " + first);
            }
        }
        // Decimal: ISO 6093 number in form NR1, NR2 or NR3.
        if (first < 1 || first > 3) throw new ASN1Exception("Unknown decimal REAL form: " + first);
        String s = new String(b, 1, b.length - 1, StandardCharsets.ISO_8859_1);
        try {
            return new BigDecimal(s.trim().replace(',', '.')).doubleValue();
        } catch (NumberFormatException nfe) {
            throw new ASN1Exception("Malformed decimal REAL: " + s, nfe);
        }
    }

    /** Decodes a NumericString. */
    public String decodeNumericString() throws ASN1Exception {
        return text(18);
    }

    /** Decodes a PrintableString. */
    public String decodePrintableString() throws ASN1Exception {
        return text(19);
    }

    /** Decodes a T61String (TeletexString). */
    public String decodeT61String() throws ASN1Exception {
        return text(20);
    }

    /** Decodes a VideotexString. */
    public String decodeVideotexString() throws ASN1Exception {
        return text(21);
    }

    /** Decodes an IA5String. */
    public String decodeIA5String() throws ASN1Exception {
        return text(22);
    }

    /** Decodes a GraphicString. */
    public String decodeGraphicString() throws ASN1Exception {
        return text(25);
    }

    /** Decodes a VisibleString. */
    public String decodeVisibleString() throws ASN1Exception {
        return text(26);
    }

    /** Decodes a GeneralString. */
    public String decodeGeneralString() throws ASN1Exception {
        return text(27);
    }

    /**
     * Decodes a UTCTime (YYMMDDhhmm[ss] and Z or an offset); years below 50 are taken as 20YY.
     * The calendar's ZONE_OFFSET is the encoded offset.
     */
    public Calendar decodeUTCTime() throws ASN1Exception {
        return time(23, UTC_TIME);
    }

    /**
     * Decodes a GeneralizedTime (YYYYMMDDhh[mm[ss]] with an optional fraction of the last unit, and
     * Z, an offset or nothing for local time). The calendar's ZONE_OFFSET is the encoded offset, or
     * that of the default time zone for local time.
     */
    public Calendar decodeGeneralizedTime() throws ASN1Exception {
        return time(24, GENERALIZED_TIME);
    }

    //----------------
    // Internal Utility Methods
    //----------------

    /** Reads one byte */
    private int read() throws ASN1Exception {
        int b;
        try {
            b = this.in.read();
        } catch (IOException e) {
            throw new ASN1Exception("Cannot read input", e);
        }
        if (b < 0) throw new ASN1Exception("Unexpected end of data");
        this.pos++;
        return b;
    }

    /** Reads len bytes */
    private byte[] read(int len) throws ASN1Exception {
        byte[] b;
        try {
            b = this.in.readNBytes(len);
        } catch (IOException e) {
            throw new ASN1Exception("Cannot read input", e);
        }
        if (b.length < len) throw new ASN1Exception("Unexpected end of data");
        this.pos += len;
        return b;
    }

    /** Reads the next tag and length, unless already read ahead */
    private void peek() throws ASN1Exception {
        if (this.peeked) return;
        int first = read();
        int number = first & 0x1F;
        if (number == 0x1F) {
            // High tag number: base 128 digits, bit 8 set on all but the last
            number = 0;
            int b;
            do {
                b = read();
                if (number > (ASN1Tag.MAX_NUMBER >> 7)) throw new ASN1Exception("Tag number too large");
                number = (number << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        int t = ASN1Tag.makeTag(first >> 6, number);
        boolean cons = (first & 0x20) != 0;
        int len = read();
        if (len == 0x80) {
            if (!cons) throw new ASN1Exception("Indefinite length on a primitive value");
            len = -1;
        } else if (len > 0x80) {
            int n = len & 0x7F;
            if (n == 0x7F) throw new ASN1Exception("Reserved length form");
            for (len = 0; n > 0; n--) {
                if (len > 0x7FFFFF) throw new ASN1Exception("Length too large");
                len = (len << 8) | read();
            }
        }
        // A value must end within the innermost enclosing definite-length value.
        for (int i = this.ends.size() - 1; i >= 0; i--) {
            long end = this.ends.get(i);
            if (end < 0) continue;
            if (this.pos + Math.max(len, 0) > end) {
                throw new ASN1Exception("Length runs past the enclosing value");
            }
            break;
        }
        this.tag = t;
        this.constructed = cons;
        this.length = len;
        this.peeked = true;
    }

    /**
     * Reads the next header, which must carry the given universal tag or the one set by
     * nextIsImplicit; returns the length.
     */
    private int header(int universal) throws ASN1Exception {
        peek();
        int expected = this.implicit ? this.implicitTag : universal;
        this.implicit = false;
        if (this.tag != expected) {
            throw new ASN1Exception("Expected tag " + expected + ", found " + this.tag);
        }
        this.peeked = false;
        return this.length;
    }

    /** Opens a constructed value */
    private int open(int universal) throws ASN1Exception {
        int len = header(universal);
        if (!this.constructed) throw new ASN1Exception("Constructed value expected");
        return push(len);
    }

    /** Records the end of a constructed value whose contents start here; returns its handle */
    private int push(int len) {
        this.ends.add((len < 0) ? -1 : this.pos + len);
        this.openTags.add(this.tag);
        return this.ends.size() - 1;
    }

    /** Reads the contents of a primitive value */
    private byte[] primitive(int universal) throws ASN1Exception {
        int len = header(universal);
        if (this.constructed) throw new ASN1Exception("Primitive value expected");
        return read(len);
    }

    /** Reads an INTEGER or ENUMERATED */
    private BigInteger integer(int universal) throws ASN1Exception {
        byte[] b = primitive(universal);
        if (b.length == 0) throw new ASN1Exception("Integer has no contents");
        return new BigInteger(b);
    }

    /**
     * Reads the contents of a string type, joining the segments of constructed form: BIT STRING
     * segments (bits true) or OCTET STRING ones. For BIT STRING, byte 0 of the result is the count
     * of unused bits, which only the last segment may have.
     */
    private byte[] string(int universal, boolean bits) throws ASN1Exception {
        int len = header(universal);
        if (!this.constructed) {
            byte[] b = read(len);
            if (bits && (len == 0 || (b[0] & 0xFF) > 7 || (len == 1 && b[0] != 0))) {
                throw new ASN1Exception("Malformed BIT STRING");
            }
            return b;
        }
        int seq = push(len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int unused = 0;
        if (bits) out.write(0);
        while (!endOf(seq)) {
            if (unused != 0) throw new ASN1Exception("Unused bits in a middle segment");
            byte[] b = string(bits ? 3 : 4, bits);
            int skip = 0;
            if (bits) {
                unused = b[0];
                skip = 1;
            }
            out.write(b, skip, b.length - skip);
        }
        byte[] result = out.toByteArray();
        if (bits) result[0] = (byte) unused;
        return result;
    }

    /**
     * Reads a character string; each byte is one character (ISO 8859-1, which holds the ISO 646
     * sets; escape sequences of the 8-bit types are not interpreted).
     */
    private String text(int universal) throws ASN1Exception {
        // Inside a constructed string of this type, opened by the caller with nextIsImplicit and
        // decodeSequence, each segment is an OCTET STRING.
        int last = this.openTags.size() - 1;
        if (last >= 0 && this.openTags.get(last) == (this.implicit ? this.implicitTag : universal)) {
            this.implicit = false;
            universal = 4;
        }
        return new String(string(universal, false), StandardCharsets.ISO_8859_1);
    }

    /** Reads UTCTime or GeneralizedTime; both share the groups of their patterns */
    private Calendar time(int universal, Pattern p) throws ASN1Exception {
        String s = text(universal);
        Matcher m = p.matcher(s);
        if (!m.matches()) throw new ASN1Exception("Malformed time: " + s);
        int year = Integer.parseInt(m.group(1));
        if (universal == 23) year += (year < 50) ? 2000 : 1900;
        String z = m.group(8);
        TimeZone tz = TimeZone.getDefault();
        if (z != null) {
            int offset = 0;
            if (!z.equals("Z")) {
                offset = Integer.parseInt(z.substring(1, 3)) * 60;
                if (z.length() > 3) offset += Integer.parseInt(z.substring(3));
                offset *= (z.charAt(0) == '-') ? -60000 : 60000;
            }
            tz = new SimpleTimeZone(offset, z);
        }
        Calendar c = new GregorianCalendar(tz);
        c.clear();
        c.setLenient(false);
        c.set(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(4)), number(m.group(5)), number(m.group(6)));
        // A fraction belongs to the last unit given: seconds, minutes or hours.
        int unit = (m.group(6) != null) ? 1000 : (m.group(5) != null) ? 60000 : 3600000;
        String f = m.group(7);
        double fraction = (f == null) ? 0 : Double.parseDouble("0" + f.replace(',', '.'));
        try {
            c.setTimeInMillis(c.getTimeInMillis() + Math.round(fraction * unit));
        } catch (IllegalArgumentException e) {
            throw new ASN1Exception("Invalid time: " + s, e);
        }
        return c;
    }

    /** Returns the number of an optional group, 0 if absent */
    private static int number(String digits) {
        return (digits == null) ? 0 : Integer.parseInt(digits);
    }
}
