package com.ibm.xml.enc.type;

import com.ibm.util.Base64;

import org.w3c.dom.Element;

/**
 * The <code>xenc:CipherValue</code> element: the cipher octets in base64.
 */
public class CipherValue
    extends Type
{
    /**
     * Creates a view of a <code>CipherValue</code> element.
     *
     * @param base the element
     */
    public CipherValue(Element base)
    {
        super(base);
    }

    /**
     * Returns the cipher octets.
     *
     * @return the decoded content
     */
    public byte[] getValue()
    {
        return Base64.toByteArray(getBase().getTextContent());
    }

} // class CipherValue
