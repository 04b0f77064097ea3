/*
 * Checks that XNIIdResolver, set as component and document handler of a Xerces parse, records the
 * elements whose attribute the DTD declares as ID. resolveID later answers from that record when
 * the given document is empty. When the document has a root, it searches that document and ignores
 * the record.
 */
package com.ibm.xml.enc.xni;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XNIIdResolverTest {

    /** Job 1: records the elements with a declared ID; a document with a root is searched. */
    @Test
    public void recordsIdElements() throws Exception {
        XNIIdResolver r = new XNIIdResolver();
        XML11Configuration c = new XML11Configuration() {{ addComponent(r); }};
        c.setFeature("http://xml.org/sax/features/namespaces", true);
        c.setDocumentHandler(r);
        // Only k is declared an ID, so the element with Id='c' is not recorded and resolving c
        // gives null.
        c.parse(new XMLInputSource(null, null, null, new StringReader("<!DOCTYPE r [<!ATTLIST e"
            + " k ID #IMPLIED>]><r><e k='a'>x<e k='b'/></e><e Id='c'/></r>"), null));

        Document empty = new DocumentImpl();
        // The recorded element comes back as a copy in the empty document, with its text and
        // nested e. Each call makes a new copy, so two calls give different objects.
        Element a = r.resolveID(empty, "a");
        assertEquals(empty, a.getOwnerDocument());
        assertEquals("x", a.getFirstChild().getNodeValue());
        assertEquals("b", ((Element)a.getLastChild()).getAttribute("k"));
        assertNotSame(a, r.resolveID(empty, "a"));
        assertEquals("e", r.resolveID(empty, "b").getNodeName());
        assertNull(r.resolveID(empty, "c"));

        Document doc = new DocumentImpl();
        Element g = doc.createElement("g");
        g.setAttribute("id", "a");
        doc.appendChild(doc.createElement("r")).appendChild(g);
        // This document has a root, so its own element with a plain id attribute is found, and the
        // recorded b is not.
        assertEquals("g", r.resolveID(doc, "a").getNodeName());
        assertNull(r.resolveID(doc, "b"));
    }
}
