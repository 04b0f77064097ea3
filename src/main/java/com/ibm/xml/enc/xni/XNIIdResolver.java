/*
 * Watches a stream of XNI document events for elements that carry an attribute typed ID, and
 * copies each such element's whole subtree through fXNI2DOM into a private DOM document so it can
 * be looked up by ID after parsing. Outside a captured subtree, every event other than a start tag
 * is dropped. When a start tag with an ID arrives, fInScope turns on and all events are forwarded
 * until the matching end tag brings fDepthOfNest back to zero. Each element with its own ID inside
 * a captured subtree is recorded in fElements as well. resolveID answers from the caller's
 * document when that document has a root element, and otherwise imports a recorded element.
 */
package com.ibm.xml.enc.xni;

import com.ibm.xml.enc.IdResolverBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLComponent;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLConfigurationException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>This class defines the XMLDocumentHandler stage in a pipeline
 * that inspects a document for elements with ID attributes and
 * can be used to retrieve them in resolveID().</p>
 *
 * <p>This is accomplished by recording all elements with ID
 * attributes by converting to DOM elements and retaining these for
 * use later when used by an application calling resolveID().</p>
 */
public class XNIIdResolver
    extends IdResolverBase implements XMLComponent, XMLDocumentHandler {
    /* XMLComponent impl */
    
    private static final String[] RECOGNIZED_FEATURES = {
    };
    
    /**
     * Matched by index with RECOGNIZED_FEATURES: a feature added there needs its default at the
     * same position here, or getFeatureDefault reads past the end of this array.
     */
    private static final Boolean[] FEATURE_DEFAULTS = {
    };
    
    private static final String[] RECOGNIZED_PROPERTIES = {
    };
    
    /**
     * Matched by index with RECOGNIZED_PROPERTIES, in the same way as FEATURE_DEFAULTS.
     */
    private static final Object[] PROPERTY_DEFAULTS = {
    };
    
    private XMLDocumentSource fDocumentSource;
    /**
     * Maps each ID value to the DOM element built for it in fDocument. A later element with the
     * same ID replaces the earlier entry, and entries stay until reset.
     */
    private Map fElements = new HashMap();
    /**
     * Owner document for every captured subtree. Only reset assigns it, so all subtrees from one
     * parse are built into the document made by the latest reset.
     */
    private Document fDocument;
    /**
     * True from the start tag of an element with an ID through its matching end tag; it decides
     * whether events reach fXNI2DOM.
     */
    private boolean fInScope;
    private XNI2DOM fXNI2DOM = new XNI2DOM();
    /**
     * Number of open elements inside the captured subtree. It is set to 0 on entry and raised to 1
     * by the outermost start tag, so falling back below 1 marks that tag's end.
     */
    private int fDepthOfNest;
    
    /**
     * Returns the value of the first attribute whose reported type is exactly ID, or null if there
     * is none. The type comes from the parser's DTD or schema information, so an undeclared
     * attribute merely named id does not count. elem is not used.
     */
    protected String getId(QName elem, XMLAttributes attrs) {
        String id = null;
        int l = attrs.getLength();
        // The id == null test stops the scan at the first match, so a second ID-typed attribute is
        // never read.
        for (int i = 0; id == null && i < l; i++) {
            String s = attrs.getType(i);
            if (s != null && s.equals("ID")) {
                id = attrs.getValue(i);
            }
        }
        return id;
    }
    
    /**
     * A null id returns null without checking doc, while a non-null id with a null doc throws. If
     * doc already has a root element, the lookup is left to the base class. Otherwise the recorded
     * element is deep-copied into doc with importNode, so the returned node belongs to doc and the
     * copy in fDocument is left unchanged. An unknown id gives null.
     */
    public Element resolveID(
        Document doc,
        String id
    ) {
        Element elem = null;
        if (id != null) {
            if (doc == null) {
                throw new NullPointerException("Document not specified");
            }
            Element e = doc.getDocumentElement();
            if (e != null) {
                elem = super.resolveID(doc, id);
            } else if (fElements.containsKey(id)) {
                elem = (Element)doc.importNode((Element)fElements.get(id), true);
            }
        }
        return elem;
    }

    /* XMLComponent impl */
    
    /* Clears the recorded elements and starts a fresh document. */
    public void reset(XMLComponentManager componentManager)
        throws XMLConfigurationException {
        // Drops IDs from any earlier parse and gives the next captures a fresh document.
        // fDepthOfNest is not cleared here because every capture sets it on entry.
        fElements.clear();
        fDocument = new DocumentImpl();
        fInScope = false;
    }

    /* Support queries of recognized features and properties. */
    public String[] getRecognizedFeatures() {
        return RECOGNIZED_FEATURES;
    }
    
    /**
     * No features are recognized, so the requested state is not stored.
     */
    public void setFeature(
        String featureId,
        boolean state
    ) throws XMLConfigurationException {
    }
    
    public String[] getRecognizedProperties() {
        return RECOGNIZED_PROPERTIES;
    }

    /**
     * No properties are recognized, so the value is not stored.
     */
    public void setProperty(
        String propertyId,
        Object value
    ) throws XMLConfigurationException {
    }
    
    /* Defaults. */
    public Boolean getFeatureDefault(String featureId) {
        // Both arrays are empty, so the loop never runs and null is returned for every feature id.
        Boolean state = null;
        for (int i = 0; i < RECOGNIZED_FEATURES.length; i++) {
            if (RECOGNIZED_FEATURES[i].equals(featureId)) {
                state = FEATURE_DEFAULTS[i];
            }
        }
        return state;
    }

    public Object getPropertyDefault(String propertyId) {
        // Both arrays are empty, so null is returned for every property id.
        Object value = null;
        for (int i = 0; i < RECOGNIZED_PROPERTIES.length; i++) {
            if (RECOGNIZED_PROPERTIES[i].equals(propertyId)) {
                value = PROPERTY_DEFAULTS[i];
            }
        }
        return value;
    }
    
    
    /* DocumentHandler impl */
    
    public void startDocument(
        XMLLocator locator,
        String encoding,
        NamespaceContext namespaceContext,
        Augmentations augs
    ) throws XNIException {
        // Forwarded only while a subtree is being captured, as with every non-element event below;
        // otherwise the event is dropped.
        if (fInScope) {
            fXNI2DOM.startDocument(locator, encoding, namespaceContext, augs);
        }
    }
    
    public void xmlDecl(
        String version,
        String encoding,
        String standalone,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.xmlDecl(version, encoding, standalone, augs);
        }
    }
    
    public void doctypeDecl(
        String rootElement,
        String publicId,
        String systemId,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.doctypeDecl(rootElement, publicId, systemId, augs);
        }
    }
    
    public void comment(
        XMLString text,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.comment(text, augs);
        }
    }
    
    public void processingInstruction(
        String target,
        XMLString data,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.processingInstruction(target, data, augs);
        }
    }
    
    public void startPrefixMapping(
        String prefix,
        String uri,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.startPrefixMapping(prefix, uri, augs);
        }
    }
    
    public void startElement(
        QName element,
        XMLAttributes attributes,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.startElement(element, attributes, augs);
            // Counts this element as open inside the capture; the outermost element brings the
            // count to 1.
            fDepthOfNest++;
            // Nested elements with their own ID are recorded too, under the node fXNI2DOM holds as
            // current right after building this start tag, so an inner ID resolves to its own
            // element rather than to the outer one.
            String s = getId(element, attributes);
            if (s != null) {
                fElements.put(s, (Element)fXNI2DOM.getCurrentNode());
            }
        } else {
            // Entering scope: the builder is pointed at fDocument and the depth zeroed, then the
            // same event is dispatched again through the in-scope branch. That branch builds the
            // element, raises the depth to 1 and records its ID. For example, in <a ID=x><b
            // ID=y/></a>, a gives depth 1 with x recorded, b gives 2 with y recorded and then 1,
            // and the end of a gives 0, which ends the scope.
            String s = getId(element, attributes);
            if (s != null) {
                fInScope = true;
                fXNI2DOM.reset(fDocument);
                fDepthOfNest = 0;
                startElement(element, attributes, augs);
            }
        }
    }
    
    public void emptyElement(QName element,XMLAttributes attributes, Augmentations augs)
        throws XNIException {
        // Split into a start and an end, so an empty element with an ID opens and closes its
        // capture at once, leaving the depth at 0 and the scope off.
        startElement(element, attributes, augs);
        endElement(element, augs);
    }
    
    public void startGeneralEntity(
        String name,
        XMLResourceIdentifier identifier,
        String encoding,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.startGeneralEntity(name, identifier, encoding, augs);
        }
    }
    
    public void textDecl(
        String version,
        String encoding,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.textDecl(version, encoding, augs);
        }
    }
    
    public void endGeneralEntity(
        String name,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.endGeneralEntity(name, augs);
        }
    }
    
    public void characters(
        XMLString text,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.characters(text, augs);
        }
    }
    
    public void ignorableWhitespace(
        XMLString text,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.ignorableWhitespace(text, augs);
        }
    }
    
    public void endElement(
        QName element,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.endElement(element, augs);
            fDepthOfNest--;
            // Once the outermost captured element closes, later events are dropped until another
            // element with an ID starts.
            if (fDepthOfNest < 1) {
                fInScope = false;
            }
        }
    }
    
    public void endPrefixMapping(
        String prefix,
        Augmentations augs
    ) throws XNIException {
        if (fInScope) {
            fXNI2DOM.endPrefixMapping(prefix, augs);
        }
    }
    
    public void startCDATA(Augmentations augs)
        throws XNIException {
        if (fInScope) {
            fXNI2DOM.startCDATA(augs);
        }
    }
    
    public void endCDATA(Augmentations augs)
        throws XNIException {
        if (fInScope) {
            fXNI2DOM.endCDATA(augs);
        }
    }
    
    public void endDocument(
        Augmentations augs
    ) throws XNIException {
        // Reached only if a captured element is still open when the document ends.
        if (fInScope) {
            fXNI2DOM.endDocument(augs);
        }
    }
    
    public void setDocumentSource(XMLDocumentSource source) {
        // Held only so getDocumentSource can return it; no event is sent back to it.
        fDocumentSource = source;
    } 
    
    public XMLDocumentSource getDocumentSource() {
        return fDocumentSource;
    }
}
