package com.ibm.xml.dsig.transform;

import com.ibm.util.Base64;
import com.ibm.xml.dsig.Transform;
import com.ibm.xml.dsig.XSignatureException;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base64 transform (<code>http://www.w3.org/2000/09/xmldsig#base64</code>):
 * decodes base64 text. The text of a node input is its string value, the
 * concatenation of its descendant text.
 */
public class Base64Transform
    extends Transform
{
    /**
     * Decodes the base64 text of the data.
     *
     * @param data octets of base64 text, or a node holding such text
     * @param transform the <code>ds:Transform</code> element (no parameters)
     * @return the decoded octets
     * @throws XSignatureException if the text is not base64
     */
    public Object transform(Object data, Element transform)
        throws XSignatureException
    {
        String text;

        if (data instanceof Node) {
            Node node = (data instanceof Document)
                ? ((Document)data).getDocumentElement() : (Node)data;
            text = node.getTextContent();
        }
        else {
            text = new String((byte[])data, StandardCharsets.UTF_8);
        }

        try {
            return Base64.toByteArray(text);
        }
        catch (IllegalArgumentException e) {
            throw new XSignatureException("Not base64 text", e);
        }
    }

} // class Base64Transform
