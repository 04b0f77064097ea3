package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>xenc:CipherData</code> element: the cipher value, or a
 * reference to it.
 */
public class CipherData
    extends Type
{
    /**
     * Creates a view of a <code>CipherData</code> element.
     *
     * @param base the element
     */
    public CipherData(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>CipherValue</code> or <code>CipherReference</code>
     * child.
     *
     * @return a <code>CipherValue</code>, a <code>CipherReference</code>, or
     *   <code>null</code>
     */
    public Type getCipherData()
    {
        Element e = getChild(XENC, "CipherValue");
        if (e != null) {
            return new CipherValue(e);
        }
        e = getChild(XENC, "CipherReference");
        return (e == null) ? null : new CipherReference(e);
    }

} // class CipherData
