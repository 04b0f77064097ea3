/*
 * Checks XNISerializationEngine, picked by an XML Encryption type URI and used as the document
 * handler of a parse that writes to an output stream. For Content, the processing instructions
 * before and after the root are written around it; for Element, only the root is written. The
 * parse helper is shared with XNI2DOMTest.
 */
package com.ibm.xml.enc.xni;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.junit.Test;

public class XNISerializationEngineTest {

    /**
     * The XML declaration is never written back. In the output, the attribute a comes before the
     * namespace declaration and double quotes replace single ones.
     */
    private static final String XML = "<?xml version='1.0'?><?a b?>"
        + "<p:r xmlns:p='urn:p' a='1'><e>t</e><p:f/></p:r><?pi d?>";

    static void parse(XMLDocumentHandler h, String xml) throws Exception {
        XML11Configuration c = new XML11Configuration();
        // A fresh configuration resets its components only once a setting has been set.
        c.setFeature("http://xml.org/sax/features/namespaces", true);
        c.setDocumentHandler(h);
        c.parse(new XMLInputSource(null, null, null, new StringReader(xml), null));
    }

    private static String write(String type) throws Exception {
        XNISerializationEngine e = XNISerializationEngine.getInstance(
            "http://www.w3.org/2001/04/xmlenc#" + type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.setOutputStream(out);
        parse(e, XML);
        // Written bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }

    @Test
    public void contentWritesDocumentElementOnlyFirstElement() throws Exception {
        String root = "<p:r a=\"1\" xmlns:p=\"urn:p\"><e>t</e><p:f/></p:r>";
        assertEquals("<?a b?>" + root + "<?pi d?>", write("Content"));
        assertEquals(root, write("Element"));
    }
}
