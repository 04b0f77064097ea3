package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common base of the XML Encryption syntax classes: each one is a view of
 * a DOM element.
 */
public abstract class Type
{
    /** The XML Encryption namespace. */
    public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    /** The XML Signature namespace. */
    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private Element fBase;

    Type(Element base)
    {
        fBase = base;
    }

    /**
     * Returns the element that this object views.
     *
     * @return the element, or <code>null</code> for an object not made from
     *   one
     */
    public Element getBase()
    {
        return fBase;
    }

    /** Returns whether the node is an element of that namespace and name. */
    static boolean is(Node node, String ns, String name)
    {
        return node.getNodeType() == Node.ELEMENT_NODE &&
            ns.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
    }

    /** Returns the attribute's value, or <code>null</code> if it is absent. */
    String getAttr(String name)
    {
        return fBase.hasAttribute(name) ? fBase.getAttribute(name) : null;
    }

    /** Returns the first child element of that namespace and name, or null. */
    Element getChild(String ns, String name)
    {
        for (Node n = fBase.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (is(n, ns, name)) {
                return (Element)n;
            }
        }
        return null;
    }

    /** Returns the child elements, in document order. */
    List getChildElements()
    {
        List list = new ArrayList();
        for (Node n = fBase.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add(n);
            }
        }
        return list;
    }

} // class Type
