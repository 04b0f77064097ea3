package com.ibm.xml.enc.xni;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>This class defines an XMLDocumentHandler stage that builds DOM
 * nodes from the document events it receives: elements with their
 * namespaces and attributes, text, CDATA sections, comments and
 * processing instructions.</p>
 *
 * <p>The nodes are created by the <code>Document</code> given to
 * reset(Document). The nodes built at the top level since then are
 * returned by getNodeList(); they are kept as the children of a
 * <code>DocumentFragment</code> of that document.</p>
 */
public class XNI2DOM implements XMLDocumentHandler {

    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    private XMLDocumentSource fDocumentSource;
    private Document fDocument;
    /** Holds the top-level nodes built since reset. */
    private DocumentFragment fFragment;
    /** The node just started; new nodes are appended to it. */
    private Node fCurrentNode;
    /** The CDATA section being filled, or null outside one. */
    private CharacterData fCDATA;
    /** Prefix and URI pairs declared for the next element. */
    private List fPrefixMappings = new ArrayList();

    /**
     * Starts building into the given document. The nodes built before
     * are no longer in the node list.
     *
     * @param doc the document that creates the nodes
     */
    public void reset(Document doc) {
        fDocument = doc;
        fFragment = doc.createDocumentFragment();
        fCurrentNode = fFragment;
        fCDATA = null;
        fPrefixMappings.clear();
    }

    /**
     * Returns the node just started: the open element, or the fragment
     * holding the top-level nodes when no element is open.
     */
    public Node getCurrentNode() {
        return fCurrentNode;
    }

    /**
     * Returns the top-level nodes built since reset, in document order.
     */
    public NodeList getNodeList() {
        return fFragment.getChildNodes();
    }

    /**
     * Declares a prefix for the next element; it is written on that
     * element as a namespace declaration attribute. An empty or null
     * prefix declares the default namespace.
     */
    public void startPrefixMapping(String prefix, String uri, Augmentations augs)
        throws XNIException {
        fPrefixMappings.add(new String[] {prefix, uri});
    }

    /**
     * Ends the scope of a prefix. The declaration stays on the element
     * it was written to, whose end closes the scope in the DOM.
     */
    public void endPrefixMapping(String prefix, Augmentations augs) throws XNIException {
    }

    /* DocumentHandler impl */

    /** Nothing is built for the start of the document. */
    public void startDocument(XMLLocator locator, String encoding,
                              NamespaceContext namespaceContext, Augmentations augs)
        throws XNIException {
    }

    /** Nothing is built for the XML declaration. */
    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs)
        throws XNIException {
    }

    /** Nothing is built for the document type declaration. */
    public void doctypeDecl(String rootElement, String publicId, String systemId,
                            Augmentations augs) throws XNIException {
    }

    /** Appends a comment. */
    public void comment(XMLString text, Augmentations augs) throws XNIException {
        fCurrentNode.appendChild(fDocument.createComment(text.toString()));
    }

    /** Appends a processing instruction. */
    public void processingInstruction(String target, XMLString data, Augmentations augs)
        throws XNIException {
        fCurrentNode.appendChild(
            fDocument.createProcessingInstruction(target, data.toString()));
    }

    /**
     * Appends an element with its attributes and the namespace
     * declarations given before it, and makes it the current node.
     */
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs)
        throws XNIException {
        Element e = fDocument.createElementNS(element.uri, element.rawname);
        for (int i = 0; i < fPrefixMappings.size(); i++) {
            String[] pm = (String[])fPrefixMappings.get(i);
            String name = pm[0] == null || pm[0].length() == 0 ? "xmlns" : "xmlns:" + pm[0];
            e.setAttributeNS(XMLNS_URI, name, pm[1]);
        }
        fPrefixMappings.clear();
        QName qname = new QName();
        for (int i = 0; i < attributes.getLength(); i++) {
            attributes.getName(i, qname);
            e.setAttributeNS(qname.uri, qname.rawname, attributes.getValue(i));
        }
        fCurrentNode.appendChild(e);
        fCurrentNode = e;
    }

    /** Appends an element that has no content. */
    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs)
        throws XNIException {
        startElement(element, attributes, augs);
        endElement(element, augs);
    }

    /** Entity content arrives as other events; the boundary builds nothing. */
    public void startGeneralEntity(String name, XMLResourceIdentifier identifier,
                                   String encoding, Augmentations augs) throws XNIException {
    }

    /** Nothing is built for a text declaration. */
    public void textDecl(String version, String encoding, Augmentations augs)
        throws XNIException {
    }

    /** Entity content arrives as other events; the boundary builds nothing. */
    public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
    }

    /**
     * Appends text to the open CDATA section, else to the text node
     * just built, else as a new text node.
     */
    public void characters(XMLString text, Augmentations augs) throws XNIException {
        String s = text.toString();
        Node last = fCurrentNode.getLastChild();
        if (fCDATA != null) {
            fCDATA.appendData(s);
        } else if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            ((Text)last).appendData(s);
        } else {
            fCurrentNode.appendChild(fDocument.createTextNode(s));
        }
    }

    /** Appends whitespace as text. */
    public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
        characters(text, augs);
    }

    /** Makes the parent of the ended element the current node. */
    public void endElement(QName element, Augmentations augs) throws XNIException {
        fCurrentNode = fCurrentNode.getParentNode();
    }

    /** Appends an empty CDATA section that the characters fill. */
    public void startCDATA(Augmentations augs) throws XNIException {
        fCDATA = fDocument.createCDATASection("");
        fCurrentNode.appendChild(fCDATA);
    }

    /** Ends the CDATA section. */
    public void endCDATA(Augmentations augs) throws XNIException {
        fCDATA = null;
    }

    /** Nothing is built for the end of the document. */
    public void endDocument(Augmentations augs) throws XNIException {
    }

    public void setDocumentSource(XMLDocumentSource source) {
        fDocumentSource = source;
    }

    public XMLDocumentSource getDocumentSource() {
        return fDocumentSource;
    }
}
