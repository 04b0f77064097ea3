package com.ibm.xml.dsig;

import org.w3c.dom.Element;

/**
 * A transform of XML Signature: an algorithm applied to the data of a
 * reference. The data is an octet stream (<code>byte[]</code>) or a DOM
 * <code>Node</code>; so is the result.
 */
public abstract class Transform
{
    /**
     * Applies this transform to the data.
     *
     * @param data the input: a <code>byte[]</code> or a <code>Node</code>
     * @param transform the <code>ds:Transform</code> element, whose children
     *   are this transform's parameters
     * @return the output: a <code>byte[]</code> or a <code>Node</code>
     * @throws XSignatureException if the transform cannot be applied
     */
    public abstract Object transform(Object data, Element transform)
        throws XSignatureException;

} // class Transform
