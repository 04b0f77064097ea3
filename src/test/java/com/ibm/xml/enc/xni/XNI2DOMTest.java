/*
 * Checks that XNI2DOM, fed the events of a Xerces parse, builds DOM nodes owned by the document
 * given to reset and returns the top-level ones through getNodeList. One fragment holds a comment,
 * a processing instruction and a namespaced element. The test then checks node order, namespace
 * and attribute mapping, entity expansion and CDATA handling.
 */
package com.ibm.xml.enc.xni;

import static org.junit.Assert.assertEquals;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XNI2DOMTest {

    @Test
    public void buildsNodesFromParse() throws Exception {
        Document doc = new DocumentImpl();
        XNI2DOM x = new XNI2DOM();
        // reset comes before the parse so that every created node belongs to doc, which the
        // owner-document check relies on.
        x.reset(doc);
        XNISerializationEngineTest.parse(x, "<!--c--><?p d?><p:r xmlns:p='urn:p' xmlns='urn:d'"
            + " a='1' p:b='2'>t&amp;u<![CDATA[<c>]]><e/></p:r>");
        NodeList l = x.getNodeList();
        // The three top-level nodes are the comment, the processing instruction and the root
        // element, in document order.
        assertEquals(3, l.getLength());
        assertEquals("c", l.item(0).getNodeValue());
        assertEquals("p", l.item(1).getNodeName());
        assertEquals("d", l.item(1).getNodeValue());
        Element r = (Element)l.item(2);
        assertEquals(doc, r.getOwnerDocument());
        assertEquals("urn:p", r.getNamespaceURI());
        assertEquals("r", r.getLocalName());
        assertEquals("1", r.getAttributeNS(null, "a"));
        assertEquals("2", r.getAttributeNS("urn:p", "b"));
        // Namespace declarations stay as attributes in the xmlns namespace; the default
        // declaration has local name xmlns.
        assertEquals("urn:d", r.getAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns"));
        assertEquals("urn:p", r.getAttributeNS("http://www.w3.org/2000/xmlns/", "p"));
        NodeList c = r.getChildNodes();
        assertEquals(3, c.getLength());
        assertEquals(Node.TEXT_NODE, c.item(0).getNodeType());
        // The entity is expanded and joined with the text around it into one text node.
        assertEquals("t&u", c.item(0).getNodeValue());
        assertEquals(Node.CDATA_SECTION_NODE, c.item(1).getNodeType());
        assertEquals("<c>", c.item(1).getNodeValue());
        assertEquals("urn:d", c.item(2).getNamespaceURI());
        assertEquals("e", c.item(2).getNodeName());
    }
}
