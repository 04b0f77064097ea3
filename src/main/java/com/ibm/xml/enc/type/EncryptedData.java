package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>xenc:EncryptedData</code> element: encrypted data that replaces
 * its plaintext.
 */
public class EncryptedData
    extends EncryptedType
{
    /**
     * Creates a view of an <code>EncryptedData</code> element.
     *
     * @param base the element
     */
    public EncryptedData(Element base)
    {
        super(base);
    }

} // class EncryptedData
