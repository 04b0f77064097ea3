package com.ibm.xml.enc;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM-based serialization engine: writes what an encryption type covers of
 * an element, as UTF-8 with no XML declaration, ready to be encrypted.
 * @see com.ibm.xml.enc.xni.XNISerializationEngine
 */
public abstract class DOMSerializationEngine
{
    /**
     * Returns the type URI.
     *
     * @return the type URI
     */
    public abstract String getType();

    /**
     * Writes the part of the element that this engine's type covers.
     *
     * @param element the element
     * @param out the stream to write to
     * @throws IOException if writing fails
     */
    public abstract void serialize(Element element, OutputStream out)
        throws IOException;

    /**
     * Returns a serializer to the stream. Comments and processing
     * instructions outside any element are written where they stand, not
     * held back for a root element.
     */
    static XMLSerializer getSerializer(OutputStream out)
    {
        OutputFormat of = new OutputFormat("xml", "UTF-8", false);
        of.setOmitXMLDeclaration(true);
        of.setOmitDocumentType(true);
        of.setPreserveSpace(true);
        return new XMLSerializer(out, of) {
            protected void serializeNode(Node node)
                throws IOException
            {
                super.serializeNode(node);
                serializePreRoot();
            }
        };
    }

    /** Serializes the element itself (<code>xenc#Element</code>). */
    static class XMLElement
        extends DOMSerializationEngine
    {
        public String getType()
        {
            return "http://www.w3.org/2001/04/xmlenc#Element";
        }

        public void serialize(Element element, OutputStream out)
            throws IOException
        {
            getSerializer(out).serialize(element);
        }
    }

    /** Serializes the content of the element (<code>xenc#Content</code>). */
    static class XMLContent
        extends DOMSerializationEngine
    {
        public String getType()
        {
            return "http://www.w3.org/2001/04/xmlenc#Content";
        }

        public void serialize(Element element, OutputStream out)
            throws IOException
        {
            DocumentFragment df = element.getOwnerDocument().createDocumentFragment();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                df.appendChild(n.cloneNode(true));
            }
            getSerializer(out).serialize(df);
        }
    }

} // class DOMSerializationEngine
