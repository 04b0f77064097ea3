package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>ds:KeyName</code> element: the name of a key.
 */
public class KeyName
    extends Type
{
    /**
     * Creates a view of a <code>ds:KeyName</code> element.
     *
     * @param base the element
     */
    public KeyName(Element base)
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

} // class KeyName
