package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a <code>ds:Transforms</code> element from transforms, as a
 * reference of XML Signature holds them.
 */
public class DsTransforms
{
    private List fTransforms = new ArrayList();

    /**
     * Appends a transform.
     *
     * @param transform the transform
     */
    public void addTransform(Transform transform)
    {
        fTransforms.add(transform);
    }

    /**
     * Creates a <code>ds:Transforms</code> element holding copies of the
     * transforms' elements, in the order added.
     *
     * @param doc the document that owns the new element
     * @param declareNS whether to declare the <code>ds</code> prefix on the
     *   new element, so that it stands alone when serialized
     * @return the new element
     */
    public Element createElement(Document doc, boolean declareNS)
    {
        Element e = doc.createElementNS(Type.DS, "ds:Transforms");

        if (declareNS) {
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", Type.DS);
        }
        for (Iterator i = fTransforms.iterator(); i.hasNext(); ) {
            e.appendChild(doc.importNode(((Transform)i.next()).getBase(), true));
        }
        return e;
    }

} // class DsTransforms
