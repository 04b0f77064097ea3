package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The <code>xenc:Transforms</code> element of a cipher reference.
 */
public class Transforms
    extends Type
{
    /**
     * Creates a view of a <code>Transforms</code> element.
     *
     * @param base the element
     */
    public Transforms(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>ds:Transform</code> children, in order.
     *
     * @return a list of <code>Transform</code>s
     */
    public List getTransforms()
    {
        List list = new ArrayList();
        for (Iterator i = getChildElements().iterator(); i.hasNext(); ) {
            Element e = (Element)i.next();
            if (is(e, DS, "Transform")) {
                list.add(new Transform(e));
            }
        }
        return list;
    }

} // class Transforms
