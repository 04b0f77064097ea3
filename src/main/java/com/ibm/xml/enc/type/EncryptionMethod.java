package com.ibm.xml.enc.type;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The <code>xenc:EncryptionMethod</code> element: the algorithm and its
 * parameters.
 */
public class EncryptionMethod
    extends Type
{
    /**
     * Creates a view of an <code>EncryptionMethod</code> element.
     *
     * @param base the element
     */
    public EncryptionMethod(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>Algorithm</code> attribute.
     *
     * @return the algorithm URI, or <code>null</code>
     */
    public String getAlgorithm()
    {
        return getAttr("Algorithm");
    }

    /**
     * Returns the parameters: the child elements, such as
     * <code>KeySize</code>, <code>OAEPparams</code> and
     * <code>ds:DigestMethod</code>.
     *
     * @return a list of <code>Element</code>s
     */
    public List getParameters()
    {
        return getChildElements();
    }

} // class EncryptionMethod
