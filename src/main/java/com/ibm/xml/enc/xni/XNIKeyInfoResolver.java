/*
 * Watches a stream of XNI document events for EncryptedKey elements in the XML Encryption
 * namespace, rebuilds each one's subtree as DOM through fXNI2DOM, and indexes the resulting
 * EncryptedKey objects by the names they carry. Events reach the builder only between an
 * EncryptedKey start tag and its matching end tag, which fInScope and fDepthOfNest track. The
 * closing tag turns the built element into an EncryptedKey and files it, along with any
 * EncryptedKey nested in its KeyInfo, in fEncryptedKeyLists. When decrypting, resolveKeyName uses
 * that index to turn a KeyName hint into a key by trying each matching EncryptedKey through the
 * base class.
 */
package com.ibm.xml.enc.xni;

import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.type.CarriedKeyName;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.KeyName;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
 * that inspects a document for <code>EncryptedKey</code> elements and
 * can be used to retrieve them in resolveKeyName().</p>
 *
 * <p>This is accomplished by parsing the elements and retaining these
 * by their carried key names for use later when a <code>KeyName</code>
 * hint is used by an application for decryption.</p>
 */
public class XNIKeyInfoResolver
    extends KeyInfoResolverBase implements XMLComponent, XMLDocumentHandler {
    /* XMLComponent impl */
    
    private static final String[] RECOGNIZED_FEATURES = {
    };
    
    /**
     * Matched by index with RECOGNIZED_FEATURES: a feature added there needs its default at the
     * same position here, or getFeatureDefault reads past the end.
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
     * Maps a carried key name to the list of EncryptedKey objects that carry it, in filing order;
     * one name can hold several keys.
     */
    private Map fEncryptedKeyLists = new HashMap();
    /**
     * Owner document for every captured EncryptedKey subtree; only reset assigns it.
     */
    private Document fDocument;
    /**
     * True from an EncryptedKey start tag through its matching end tag; it decides whether events
     * reach fXNI2DOM.
     */
    private boolean fInScope;
    private XNI2DOM fXNI2DOM = new XNI2DOM();
    /**
     * Number of open elements inside the captured EncryptedKey. The outermost start tag makes it
     * 1, and falling back below 1 marks that element's end.
     */
    private int fDepthOfNest;
    
    /**
     * True only when both the namespace URI and the local name match exactly. The prefix is not
     * looked at, and attrs is not used.
     */
    private boolean isEncryptedKey(QName elem, XMLAttributes attrs) {
        return (elem.uri != null && elem.uri.equals(
            "http://www.w3.org/2001/04/xmlenc#")) && 
               (elem.localpart != null && elem.localpart.equals(
            "EncryptedKey"));
    }
    
    /**
     * Files encKey under its carried key name when it has one, creating the list on first use, so
     * a repeated name appends rather than replaces. A key with no carried name, or a null one, is
     * not filed itself.
     */
    private void addEncryptedKeys(EncryptedKey encKey) {
        CarriedKeyName kn = encKey.getCarriedKeyName();
        if (kn != null) {
            String s = kn.getName();
            if (s != null) {
                if (!fEncryptedKeyLists.containsKey(s)) {
                    fEncryptedKeyLists.put(
                        s,
                        new ArrayList()
                    );
                }
                ((List)fEncryptedKeyLists.get(s)).add(encKey);
            }
        }
        // The key ids of the KeyInfo are walked whether or not encKey was filed. Each nested
        // EncryptedKey is filed the same way, to any depth, and other kinds of key id are skipped.
        KeyInfo ki = encKey.getKeyInfo();
        if (ki != null) {
            Iterator i = ki.getKeyIds().iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof EncryptedKey) {
                    addEncryptedKeys((EncryptedKey)o);
                }
            }
        }
    }
    
    /**
     * In encrypt mode, or when the name is null or unknown, the given key is returned unchanged.
     * Otherwise each EncryptedKey filed under the name is passed to resolveEncryptedKey in filing
     * order until one yields a non-null key. For example, with keys A and B under name k, B is
     * tried only if A gives null.
     */
    protected Key resolveKeyName(
        KeyName keyName,
        EncryptionMethod encMeth,
        Key key
    ) throws KeyInfoResolvingException {
        if (!fInEncryptMode) {
            String s = keyName.getName();
            if (s != null && fEncryptedKeyLists.containsKey(s)) {
                Iterator i = ((List)fEncryptedKeyLists.get(s)).iterator();
                // A non-null key passed in fails this test at once, so no EncryptedKey is tried
                // and that key is returned as is.
                while (key == null && i.hasNext()) {
                    key = super.resolveEncryptedKey(
                        (EncryptedKey)i.next(),
                        encMeth,
                        key
                    );
                }
            }
        }
        return key;
    }
    
    /* XMLComponent impl */

    /* Clears the recorded encrypted keys and starts a fresh document. */
    public void reset(XMLComponentManager componentManager)
        throws XMLConfigurationException {
        // Drops keys from any earlier parse and gives the next captures a fresh document;
        // fDepthOfNest is set again on each capture.
        fEncryptedKeyLists.clear();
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
        // Forwarded only while an EncryptedKey is being captured, as with every non-element event
        // below; otherwise the event is dropped.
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
            // Inside a capture, isEncryptedKey is not checked, so an EncryptedKey nested here
            // simply becomes part of the outer subtree; it is filed only if addEncryptedKeys finds
            // it among the outer key's KeyInfo key ids.
            fXNI2DOM.startElement(element, attributes, augs);
            fDepthOfNest++;
        } else if (isEncryptedKey(element, attributes)) {
            // Entering scope: the builder is pointed at fDocument and the depth zeroed, then the
            // event is dispatched again so the branch above builds the element and raises the
            // depth to 1.
            fInScope = true;
            fXNI2DOM.reset(fDocument);
            fDepthOfNest = 0;
            startElement(element, attributes, augs);
        }
    }
    
    public void emptyElement(QName element,XMLAttributes attributes, Augmentations augs)
        throws XNIException {
        // Split into a start and an end, so an empty EncryptedKey is captured and filed at once.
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
            // When the outermost EncryptedKey closes, the first node in the builder's list is
            // taken as that element, wrapped as an EncryptedKey and filed. Scope is turned off
            // only after filing, so events that follow are dropped until the next EncryptedKey
            // start tag.
            if (fDepthOfNest < 1) {
                addEncryptedKeys(new EncryptedKey(
                    (Element)fXNI2DOM.getNodeList().item(0)));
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
        if (fInScope) {
            // Reached only if an EncryptedKey is still open when the document ends; nothing is
            // filed in that case.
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
