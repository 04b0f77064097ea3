package com.ibm.xml.enc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes XML text to a stream in UTF-8.
 */
class XMLWriter
{
    private Writer fWriter;

    /**
     * Creates a writer.
     *
     * @param out the stream to write to
     */
    XMLWriter(OutputStream out)
    {
        fWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /** Writes text as it is. */
    void printText(String text)
        throws IOException
    {
        fWriter.write(text);
    }

    /** Writes a character as it is. */
    void printText(char c)
        throws IOException
    {
        fWriter.write(c);
    }

    /**
     * Writes nodes as XML: elements with their attributes and content, text,
     * entity references, comments and processing instructions.
     *
     * @param nodes the nodes
     * @param escape whether to escape the markup characters of text
     */
    void printText(NodeList nodes, boolean escape)
        throws IOException
    {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    printText("<" + n.getNodeName());
                    NamedNodeMap attrs = n.getAttributes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Attr attr = (Attr)attrs.item(j);
                        printText(" " + attr.getName() + "=\"");
                        printEscaped(attr.getValue());
                        printText('"');
                    }
                    printText('>');
                    printText(n.getChildNodes(), escape);
                    printText("</" + n.getNodeName() + ">");
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (escape) {
                        printEscaped(n.getNodeValue());
                    }
                    else {
                        printText(n.getNodeValue());
                    }
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    printText("&" + n.getNodeName() + ";");
                    break;
                case Node.COMMENT_NODE:
                    printText("<!--" + n.getNodeValue() + "-->");
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    printText("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
                    break;
                default:
                    break;
            }
        }
    }

    /** Writes a system or public identifier as a quoted literal. */
    void printDoctypeURL(String url)
        throws IOException
    {
        char quote = (url.indexOf('"') < 0) ? '"' : '\'';
        printText(quote + url + quote);
    }

    /** Writes text with its markup characters escaped. */
    void printEscaped(String text)
        throws IOException
    {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': printText("&amp;"); break;
                case '<': printText("&lt;"); break;
                case '>': printText("&gt;"); break;
                case '"': printText("&quot;"); break;
                default: printText(c); break;
            }
        }
    }

    /** Flushes the text written so far to the stream. */
    void flush()
        throws IOException
    {
        fWriter.flush();
    }

} // class XMLWriter
