package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>xenc:CipherReference</code> element: the URI of the cipher
 * octets and the transforms that obtain them.
 */
public class CipherReference
    extends Type
{
    /**
     * Creates a view of a <code>CipherReference</code> element.
     *
     * @param base the element
     */
    public CipherReference(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>URI</code> attribute.
     *
     * @return the URI, or <code>null</code>
     */
    public String getURI()
    {
        return getAttr("URI");
    }

    /**
     * Returns the <code>Transforms</code> child.
     *
     * @return the transforms, or <code>null</code>
     */
    public Transforms getTransforms()
    {
        Element e = getChild(XENC, "Transforms");
        return (e == null) ? null : new Transforms(e);
    }

} // class CipherReference
