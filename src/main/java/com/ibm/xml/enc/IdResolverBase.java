package com.ibm.xml.enc;

import com.ibm.xml.dsig.IDResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves an <code>ID</code> attribute value to the element of a document
 * that carries it: the element that the document knows by that ID (a
 * declared ID attribute), else the first element, in document order, with
 * an attribute <code>Id</code>, <code>ID</code> or <code>id</code> of that
 * value.
 */
public class IdResolverBase
    implements IDResolver
{
    private static final String[] ID_NAMES = {"Id", "ID", "id"};

    /**
     * Returns the element of the document whose ID is the given value.
     *
     * @param doc the document to search
     * @param id the ID value, without the leading '#'
     * @return the element, or <code>null</code> if there is none
     */
    public Element resolveID(Document doc, String id)
    {
        Element e = doc.getElementById(id);
        return (e != null) ? e : findId(doc, id);
    }

    /**
     * Finds the element below the node, in document order, with an
     * attribute Id, ID or id of the value.
     */
    private static Element findId(Node node, String id)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element)node;
            for (int i = 0; i < ID_NAMES.length; i++) {
                if (e.hasAttribute(ID_NAMES[i]) && id.equals(e.getAttribute(ID_NAMES[i]))) {
                    return e;
                }
            }
        }
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element e = findId(n, id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

} // class IdResolverBase
