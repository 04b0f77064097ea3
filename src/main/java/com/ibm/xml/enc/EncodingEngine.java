package com.ibm.xml.enc;

/**
 * Encodes octets as text and decodes them back.
 */
public abstract class EncodingEngine
{
    /**
     * Encodes octets as text.
     *
     * @param data the octets
     * @return the text
     */
    public abstract String encode(byte[] data);

    /**
     * Decodes text into octets.
     *
     * @param text the text
     * @return the octets
     */
    public abstract byte[] decode(String text);

    /** Base64 (<code>http://www.w3.org/2000/09/xmldsig#base64</code>). */
    static class Base64
        extends EncodingEngine
    {
        public String encode(byte[] data)
        {
            return com.ibm.util.Base64.toString(data);
        }

        public byte[] decode(String text)
        {
            return com.ibm.util.Base64.toByteArray(text);
        }
    }

    /** Hexadecimal digits, two a byte. */
    static class Hex
        extends EncodingEngine
    {
        public String encode(byte[] data)
        {
            return com.ibm.util.Hex.toString(data);
        }

        public byte[] decode(String text)
        {
            return com.ibm.util.Hex.toByteArray(text);
        }
    }

} // class EncodingEngine
