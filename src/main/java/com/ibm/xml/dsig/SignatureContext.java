package com.ibm.xml.dsig;

import com.ibm.xml.enc.IdResolverBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Contains the context information used for XML Signature processing:
 * the algorithm factory and the resolvers that dereference URIs.
 */
public class SignatureContext
{
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private AlgorithmFactory fAlgorithmFactory;
    private IDResolver fIdResolver;
    private EntityResolver fEntityResolver;

    /**
     * Sets the factory that creates the transforms.
     *
     * @param factory the algorithm factory
     */
    public void setAlgorithmFactory(AlgorithmFactory factory)
    {
        fAlgorithmFactory = factory;
    }

    /**
     * Sets the resolver of same-document references; without one, the
     * document is searched for an element with that ID.
     *
     * @param resolver the ID resolver, or <code>null</code>
     */
    public void setIDResolver(IDResolver resolver)
    {
        fIdResolver = resolver;
    }

    /**
     * Sets the resolver of other references; without one, they are opened
     * as URLs.
     *
     * @param resolver the entity resolver, or <code>null</code>
     */
    public void setEntityResolver(EntityResolver resolver)
    {
        fEntityResolver = resolver;
    }

    /**
     * Dereferences the <code>URI</code> attribute of a reference element,
     * applies the transforms of its <code>ds:Transforms</code> child in
     * order and returns the resulting octets. A node that remains at the end
     * is serialized.
     *
     * @param reference an element with a <code>URI</code> attribute
     * @return the resulting octets
     * @throws XSignatureException if the URI cannot be dereferenced or a
     *   transform fails
     */
    public byte[] retrieve(Element reference)
        throws XSignatureException
    {
        Object data = dereference(reference.getOwnerDocument(),
                                  reference.getAttribute("URI"));

        for (Node n = reference.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isDs(n, "Transforms")) {
                for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
                    if (isDs(t, "Transform")) {
                        Element e = (Element)t;
                        try {
                            data = fAlgorithmFactory.getTransform(
                                e.getAttribute("Algorithm")).transform(data, e);
                        }
                        catch (NoSuchAlgorithmException nsae) {
                            throw new XSignatureException(nsae.getMessage(), nsae);
                        }
                    }
                }
            }
        }

        return (data instanceof Node) ? serialize((Node)data) : (byte[])data;

    } // retrieve(Element):byte[]

    private static boolean isDs(Node n, String name)
    {
        return n.getNodeType() == Node.ELEMENT_NODE &&
            DS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName());
    }

    /**
     * Returns the element that a same-document URI names, or the octets of
     * another URI.
     */
    private Object dereference(Document doc, String uri)
        throws XSignatureException
    {
        if (uri.startsWith("#")) {
            String id = uri.substring(1);
            Element e = ((fIdResolver != null) ? fIdResolver : new IdResolverBase())
                .resolveID(doc, id);
            if (e == null) {
                throw new XSignatureException("No element with ID: " + id);
            }
            return e;
        }

        try {
            InputSource source = null;
            if (fEntityResolver != null) {
                source = fEntityResolver.resolveEntity(null, uri);
            }
            InputStream in;
            if (source != null && source.getByteStream() != null) {
                in = source.getByteStream();
            }
            else {
                String base = doc.getDocumentURI();
                String system = (source != null) ? source.getSystemId() : uri;
                in = new URL((base == null) ? null : new URL(base), system).openStream();
            }
            try {
                return in.readAllBytes();
            }
            finally {
                in.close();
            }
        }
        catch (IOException | SAXException e) {
            throw new XSignatureException("Cannot dereference: " + uri, e);
        }

    } // dereference(Document,String):Object

    private static byte[] serialize(Node node)
        throws XSignatureException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputFormat of = new OutputFormat("xml", "UTF-8", false);
        of.setOmitXMLDeclaration(true);
        of.setPreserveSpace(true);
        try {
            XMLSerializer serializer = new XMLSerializer(out, of);
            if (node instanceof Element) {
                serializer.serialize((Element)node);
            }
            else if (node instanceof DocumentFragment) {
                serializer.serialize((DocumentFragment)node);
            }
            else {
                serializer.serialize((Document)node);
            }
        }
        catch (IOException e) {
            throw new XSignatureException("Cannot serialize", e);
        }
        return out.toByteArray();
    }

} // class SignatureContext
