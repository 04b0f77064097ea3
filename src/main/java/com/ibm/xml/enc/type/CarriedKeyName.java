package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>xenc:CarriedKeyName</code> element: the name of the key that an EncryptedKey carries.
 */
public class CarriedKeyName
    extends Type
{
    /**
     * Creates a view of a <code>xenc:CarriedKeyName</code> element.
     *
     * @param base the element
     */
    public CarriedKeyName(Element base)
    {
        super(base);
    }

    /**
     * Returns the name.
     *
     * @return the text content
     */
    public String getName()
    {
        return getBase().getTextContent();
    }

} // class CarriedKeyName
