package com.ibm.xml.enc.type;

import com.ibm.util.Base64;

import org.w3c.dom.Element;

/**
 * The <code>xenc:OAEPparams</code> parameter of RSA-OAEP: the encoding
 * parameters (label), in base64.
 */
public class OAEPParams
    extends Type
{
    /**
     * Returns whether the element is an <code>xenc:OAEPparams</code>.
     *
     * @param e the element
     * @return whether it is one
     */
    public static boolean isOfType(Element e)
    {
        return is(e, XENC, "OAEPparams");
    }

    /**
     * Creates a view of an <code>xenc:OAEPparams</code> element.
     *
     * @param base the element
     */
    public OAEPParams(Element base)
    {
        super(base);
    }

    /**
     * Returns the encoding parameters.
     *
     * @return the decoded content
     */
    public byte[] getParameters()
    {
        return Base64.toByteArray(getBase().getTextContent());
    }

} // class OAEPParams
