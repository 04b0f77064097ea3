package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>xenc:EncryptedKey</code> element: an encrypted (wrapped) key.
 */
public class EncryptedKey
    extends EncryptedType
{
    /**
     * Creates a view of an <code>EncryptedKey</code> element.
     *
     * @param base the element
     */
    public EncryptedKey(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>CarriedKeyName</code> child.
     *
     * @return the carried key name, or <code>null</code>
     */
    public CarriedKeyName getCarriedKeyName()
    {
        Element e = getChild(XENC, "CarriedKeyName");
        return (e == null) ? null : new CarriedKeyName(e);
    }

} // class EncryptedKey
