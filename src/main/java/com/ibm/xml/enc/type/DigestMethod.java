package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The <code>ds:DigestMethod</code> parameter of an encryption method, such
 * as that of RSA-OAEP.
 */
public class DigestMethod
    extends Type
{
    /**
     * Returns whether the element is a <code>ds:DigestMethod</code>.
     *
     * @param e the element
     * @return whether it is one
     */
    public static boolean isOfType(Element e)
    {
        return is(e, DS, "DigestMethod");
    }

    /**
     * Creates a view of a <code>ds:DigestMethod</code> element.
     *
     * @param base the element
     */
    public DigestMethod(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>Algorithm</code> attribute.
     *
     * @return the digest URI, or <code>null</code>
     */
    public String getAlgorithm()
    {
        return getAttr("Algorithm");
    }

} // class DigestMethod
