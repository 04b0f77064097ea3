package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * A <code>ds:Transform</code> element: a transform algorithm and its
 * parameters.
 */
public class Transform
    extends Type
{
    /**
     * Creates a view of a <code>ds:Transform</code> element.
     *
     * @param base the element
     */
    public Transform(Element base)
    {
        super(base);
    }

} // class Transform
