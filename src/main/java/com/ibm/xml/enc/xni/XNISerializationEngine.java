/*
 * Turns a stream of XNI document events into UTF-8 XML text on an output stream, writing either
 * every event or only the first element, depending on a type URI. getInstance maps the URI to one
 * of two nested engines. The caller then sets the output stream, and the engine, acting as an
 * XMLDocumentHandler, receives the events. XMLContent hands each event to a Xerces SAXParser that
 * serves only as an XNI-to-SAX adapter, and that parser's ContentHandler is an XMLSerializer.
 * XMLElement extends it and passes on only the events inside the first element, tracking how
 * deeply elements nest, and events that arrive before a stream is set or after a null stream is
 * set are dropped.
 */
package com.ibm.xml.enc.xni;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.xerces.parsers.SAXParser;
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
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XNI-based serialization engine. Subclasses write the received
 * document events to an output stream.
 */
public
abstract class XNISerializationEngine
    implements XMLDocumentHandler {

    //
    // Data
    //

    /** Document source. */
    private XMLDocumentSource fDocumentSource;

    //
    // Public methods
    //

    /** Returns the type URI. */
    public abstract String getType();

    /** Sets the output stream. */
    public abstract void setOutputStream(OutputStream out);

    /** Sets the document source. */
    public void setDocumentSource(XMLDocumentSource source) {
        // The source is only stored here and handed back by getDocumentSource; nothing in these
        // engines reads it to pull events.
        fDocumentSource = source;
    }

    /** Returns the document source. */
    public XMLDocumentSource getDocumentSource() {
        return fDocumentSource;
    }

    /**
     * Returns an <code>XNISerializationEngine</code> that corresponds to
     * the given type.
     *
     * @param type the URI that identifies the type
     * @return the <code>XNISerializationEngine</code> for the given type
     * @throws NoSuchAlgorithmException if the given type is not supported
     */
    public static XNISerializationEngine getInstance(String type)
        throws NoSuchAlgorithmException {
        XNISerializationEngine engine = null;

        // A null type fails with the unchecked NullPointerException, not NoSuchAlgorithmException,
        // so a caller that catches only the checked exception will not handle it.
        if (type == null) {
            throw new NullPointerException("Type not specified");
        }
        else if (type.equals("http://www.w3.org/2001/04/xmlenc#Element")) {
            // The Element type gets the engine that writes the first element received and its
            // content, and nothing before or after it.
            engine = new XMLElement();
        }
        else if (type.equals("http://www.w3.org/2001/04/xmlenc#Content")) {
            // The Content type gets the engine that writes every event it receives.
            engine = new XMLContent();
        }
        else {
            // Matching uses String.equals, so it is exact and case-sensitive; a URI that differs
            // by case or by one extra character lands here.
            throw new NoSuchAlgorithmException("Unknown type: " + type);
        }

        return engine;
    }

    //
    // Classes
    //

    /** Serializes all received document events. */
    static
    class XMLContent
        extends XNISerializationEngine {

        //
        // Data
        //

        /** SAX parser. */
        private SAXParser fSAXParser;

        //
        // XNISerializationEngine methods
        //

        /** Returns the type URI. */
        public String getType() {
            // This is the same URI that getInstance maps to this class, so an engine reports the
            // type it was created for.
            return "http://www.w3.org/2001/04/xmlenc#Content";
        }

        /** Sets the output stream. */
        public void setOutputStream(OutputStream out) {
            // The old parser is dropped first, so passing null leaves fSAXParser null, and every
            // event method then does nothing.
            fSAXParser = null;

            if (out != null) {
                // The serializer writes UTF-8, omits the XML declaration and the DOCTYPE, and
                // keeps whitespace as received, so the output begins directly with the content.
                OutputFormat of = new OutputFormat();
                of.setEncoding("UTF-8");
                of.setOmitDocumentType(true);
                of.setOmitXMLDeclaration(true);
                of.setPreserveSpace(true);

                ContentHandler ch = null;
                try {
                    // asContentHandler exposes the serializer as the SAX sink that the parser
                    // built below drives.
                    ch = new XMLSerializer(out, of).asContentHandler();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // No text is parsed here: each XNI event method below calls the matching method on
                // this parser, which turns it into SAX calls on the serializer.
                fSAXParser = new SAXParser();
                fSAXParser.setContentHandler(ch);
                fSAXParser.setErrorHandler(new ErrorHandlerImpl());
                try {
                    // With namespaces and namespace-prefixes both on, xmlns declarations are
                    // passed through as ordinary attributes, which is how the serializer receives
                    // them.
                    fSAXParser.setFeature("http://xml.org/sax/features/namespaces", true);
                    fSAXParser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                }
                catch (SAXException e) {
                    // A SAXException may wrap the underlying cause, so the cause is printed when
                    // there is one, and the exception itself otherwise.
                    Exception e2 = e.getException();
                    e2 = e2 != null ? e2 : e;
                    e2.printStackTrace();
                }
                // reset runs after the features are set, so the parser starts the document from
                // its initial state with those settings in place.
                fSAXParser.reset();
            }
        }

        //
        // XMLDocumentHandler methods
        //

        /** Start document. */
        public void startDocument(XMLLocator locator, String encoding,
                                  NamespaceContext namespaceContext,
                                  Augmentations augs) throws XNIException {
            // Each event method forwards only when setOutputStream has built a parser; otherwise
            // the event is dropped without error.
            if (fSAXParser != null) {
                fSAXParser.startDocument(locator, encoding, namespaceContext, augs);
            }
        }

        /** XML declaration. */
        public void xmlDecl(String version, String encoding,
                            String standalone,
                            Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.xmlDecl(version, encoding, standalone, augs);
            }
        }

        /** Document type declaration. */
        public void doctypeDecl(String rootElement, String publicId,
                                String systemId, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.doctypeDecl(rootElement, publicId, systemId, augs);
            }
        }

        /** Comment. */
        public void comment(XMLString text, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.comment(text, augs);
            }
        }

        /** Processing instruction. */
        public void processingInstruction(String target, XMLString data,
                                          Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.processingInstruction(target, data, augs);
            }
        }

        /** Namespace prefix mapping. */
        public void startPrefixMapping(String prefix, String uri,
                                       Augmentations augs) throws XNIException {
            // Xerces 2.12's SAXParser has no such event: declarations reach it as attributes.
        }

        /** Start element. */
        public void startElement(QName element, XMLAttributes attributes,
                                 Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.startElement(element, attributes, augs);
            }
        }

        /** Empty element. */
        public void emptyElement(QName element, XMLAttributes attributes,
                                 Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.emptyElement(element, attributes, augs);
            }
        }

        /** Start general entity. */
        public void startGeneralEntity(String name,
                                       XMLResourceIdentifier identifier,
                                       String encoding,
                                       Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.startGeneralEntity(name, identifier, encoding, augs);
            }
        }

        /** Text declaration. */
        public void textDecl(String version, String encoding,
                             Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.textDecl(version, encoding, augs);
            }
        }

        /** End general entity. */
        public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.endGeneralEntity(name, augs);
            }
        }

        /** Characters. */
        public void characters(XMLString text, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.characters(text, augs);
            }
        }

        /** Ignorable whitespace. */
        public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.ignorableWhitespace(text, augs);
            }
        }

        /** End element. */
        public void endElement(QName element, Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.endElement(element, augs);
            }
        }

        /** End namespace prefix mapping. */
        public void endPrefixMapping(String prefix, Augmentations augs) throws XNIException {
            // Xerces 2.12's SAXParser has no such event: declarations end with their element.
        }

        /** Start CDATA section. */
        public void startCDATA(Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.startCDATA(augs);
            }
        }

        /** End CDATA section. */
        public void endCDATA(Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                fSAXParser.endCDATA(augs);
            }
        }

        /** End document. */
        public void endDocument(Augmentations augs) throws XNIException {
            if (fSAXParser != null) {
                // Forwarding the end lets the SAX endDocument reach the serializer as the last
                // event of the document.
                fSAXParser.endDocument(augs);
            }
        }

    } // class XMLContent

    /** Serializes only the first element and its content. */
    static
    class XMLElement
        extends XMLContent {

        //
        // Data
        //

        /** First element. */
        private boolean fFirstElement = true;

        /** In scope. */
        private boolean fInScope;

        /** Depth of element nest. */
        private int fDepthOfNestOfElements;

        //
        // XMLContent methods
        //

        /** Returns the type URI. */
        public String getType() {
            // This is the URI that getInstance maps to this class.
            return "http://www.w3.org/2001/04/xmlenc#Element";
        }

        /** Sets the output stream. */
        public void setOutputStream(OutputStream out) {
            // The parser is rebuilt, and then the first-element state is cleared, so one engine
            // can serialize a further document from the start.
            super.setOutputStream(out);
            fFirstElement = true;
            fInScope = false;
            fDepthOfNestOfElements = 0;
        }

        //
        // XMLDocumentHandler methods
        //

        /** Start document. */
        public void startDocument(XMLLocator locator, String encoding,
                                  NamespaceContext namespaceContext, Augmentations augs)
            throws XNIException {
            // Always forwarded: the SAXParser takes the namespace context its startElement needs
            // from this event. The serializer writes nothing for it.
            super.startDocument(locator, encoding, namespaceContext, augs);
        }

        /** XML declaration. */
        public void xmlDecl(String version, String encoding, String standalone, Augmentations augs)
            throws XNIException {
            // fInScope stays false until the first startElement, so the XML declaration, DOCTYPE
            // and anything else ahead of the first element never reach the serializer.
            if (fInScope) {
                super.xmlDecl(version, encoding, standalone, augs);
            }
        }

        /** Document type declaration. */
        public void doctypeDecl(String rootElement, String publicId,
                                String systemId, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.doctypeDecl(rootElement, publicId, systemId, augs);
            }
        }

        /** Comment. */
        public void comment(XMLString text, Augmentations augs) throws XNIException {
            // Comments after the first element has closed are dropped as well, because fInScope is
            // false again by then.
            if (fInScope) {
                super.comment(text, augs);
            }
        }

        /** Processing instruction. */
        public void processingInstruction(String target, XMLString data, Augmentations augs)
            throws XNIException {
            if (fInScope) {
                super.processingInstruction(target, data, augs);
            }
        }

        /** Namespace prefix mapping. */
        public void startPrefixMapping(String prefix, String uri, Augmentations augs)
            throws XNIException {
            // The superclass ignores this event, so forwarding it writes nothing either way.
            if (fInScope) {
                super.startPrefixMapping(prefix, uri, augs);
            }
        }

        /** Start element. */
        public void startElement(QName element, XMLAttributes attributes, Augmentations augs)
            throws XNIException {
            // Inside the first element, each start raises the depth by one before it is forwarded;
            // for example, <a><b> leaves the depth at 2.
            if (fInScope) {
                fDepthOfNestOfElements++;
                super.startElement(element, attributes, augs);
            }
            else if (fFirstElement) {
                // fFirstElement is cleared here, so any start that comes after the first element
                // has closed falls through both branches and is dropped.
                fFirstElement = false;
                fInScope = true;
                // The recursive call sees fInScope true and takes the first branch, so the first
                // element gets depth 1 through the same path as nested ones.
                startElement(element, attributes, augs);
            }
        }

        /** Empty element. */
        public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs)
            throws XNIException {
            // This class's own start and end handlers are used, so depth and scope update as for a
            // start/end pair; for an empty root <a/>, the depth goes to 1, then back to 0, which
            // closes the scope.
            startElement(element, attributes, augs);
            endElement(element, augs);
        }

        /** Start general entity. */
        public void startGeneralEntity(String name, XMLResourceIdentifier identifier,
                                       String encoding, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.startGeneralEntity(name, identifier, encoding, augs);
            }
        }

        /** Text declaration. */
        public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.textDecl(version, encoding, augs);
            }
        }

        /** End general entity. */
        public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.endGeneralEntity(name, augs);
            }
        }

        /** Characters. */
        public void characters(XMLString text, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.characters(text, augs);
            }
        }

        /** Ignorable whitespace. */
        public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.ignorableWhitespace(text, augs);
            }
        }

        /** End element. */
        public void endElement(QName element, Augmentations augs) throws XNIException {
            if (fInScope) {
                // The end is forwarded before the depth drops, so the first element's own end tag
                // is still written.
                super.endElement(element, augs);
                fDepthOfNestOfElements--;
                // With <a><b/></a>, the end of b leaves the depth at 1 and the scope open, and the
                // end of a brings it to 0, after which all later events are dropped.
                if (fDepthOfNestOfElements < 1) {
                    fInScope = false;
                }
            }
        }

        /** End namespace prefix mapping. */
        public void endPrefixMapping(String prefix, Augmentations augs) throws XNIException {
            if (fInScope) {
                super.endPrefixMapping(prefix, augs);
            }
        }

        /** Start CDATA. */
        public void startCDATA(Augmentations augs) throws XNIException {
            if (fInScope) {
                super.startCDATA(augs);
            }
        }

        /** End CDATA. */
        public void endCDATA(Augmentations augs) throws XNIException {
            if (fInScope) {
                super.endCDATA(augs);
            }
        }

        /** End document. */
        public void endDocument(Augmentations augs) throws XNIException {
            // The document end reaches the serializer only while fInScope is true; once the first
            // element has ended, this event is dropped.
            if (fInScope) {
                super.endDocument(augs);
            }
        }

    } // class XMLElement

    /** Prints warnings and errors, rethrows fatal errors. */
    static
    class ErrorHandlerImpl 
        implements ErrorHandler {
        
        /**
         * A SAXException can wrap the underlying exception; the wrapped one is printed when it
         * exists, and the exception itself otherwise.
         */
        private void printStackTrace(SAXException exception) {
            Exception e = exception.getException();
            e = e != null ? e : exception;
            e.printStackTrace();
        }

        /**
         * Warnings are only printed, and the event flow goes on.
         */
        public void warning(SAXParseException exception) throws SAXException {
            printStackTrace(exception);
        }
        /**
         * Recoverable errors are printed and do not stop the event flow.
         */
        public void error(SAXParseException exception) throws SAXException {
            printStackTrace(exception);
        }
        /**
         * Fatal errors are rethrown, so they leave the parser through the event method that caused
         * them.
         */
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    }

} // class XNISerializationEngine
