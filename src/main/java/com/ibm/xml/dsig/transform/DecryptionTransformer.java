package com.ibm.xml.dsig.transform;

import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.Transform;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.KeyInfoResolver;
import com.ibm.xml.enc.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

/**
 * Base of the decryption transforms of XML Signature. The algorithm factory
 * hands each one the objects it needs to decrypt the encrypted parts of its
 * input. The transform's parameters are <code>Except</code> elements whose
 * <code>URI="#id"</code> names an <code>EncryptedData</code> element that is
 * not to be decrypted.
 */
public abstract class DecryptionTransformer
    extends Transform
{
    /** The factory that created this transform. */
    protected AlgorithmFactoryExtn fAlgorithmFactory;

    /** Resolves the keys of the encrypted parts. */
    protected KeyInfoResolver fKeyInfoResolver;

    /** Resolves same-document references. */
    protected IDResolver fIdResolver;

    /** Resolves other references. */
    protected EntityResolver fEntityResolver;

    /** Retrieves EncryptedKey elements by ID. */
    protected EncryptedKeyRetriever fEncryptedKeyRetriever;

    /**
     * Sets the algorithm factory.
     *
     * @param factory the algorithm factory
     */
    public void setAlgorithmFactory(AlgorithmFactoryExtn factory)
    {
        fAlgorithmFactory = factory;
    }

    /**
     * Sets the key information resolver.
     *
     * @param resolver the key information resolver
     */
    public void setKeyInfoResolver(KeyInfoResolver resolver)
    {
        fKeyInfoResolver = resolver;
    }

    /**
     * Sets the ID resolver.
     *
     * @param resolver the ID resolver
     */
    public void setIdResolver(IDResolver resolver)
    {
        fIdResolver = resolver;
    }

    /**
     * Sets the entity resolver.
     *
     * @param resolver the entity resolver
     */
    public void setEntityResolver(EntityResolver resolver)
    {
        fEntityResolver = resolver;
    }

    /**
     * Sets the retriever of EncryptedKey elements.
     *
     * @param retriever the retriever
     */
    public void setEncryptedKeyRetriever(EncryptedKeyRetriever retriever)
    {
        fEncryptedKeyRetriever = retriever;
    }

    /**
     * Returns the node to work on: a copy of a node input, within a copy of
     * its whole tree so that in-scope namespaces are kept and the input is
     * left as it is, or the document parsed from an octet input.
     *
     * @param data the input: a <code>Node</code> or a <code>byte[]</code>
     * @return the node to work on
     * @throws XSignatureException if the octets cannot be parsed
     */
    protected Node getInput(Object data)
        throws XSignatureException
    {
        if (data instanceof Node) {
            return copy((Node)data);
        }
        try {
            DocumentBuilder db = fAlgorithmFactory.getDocumentBuilder();
            Node doc = db.parse(new ByteArrayInputStream((byte[])data));
            fAlgorithmFactory.releaseDocumentBuilder(db);
            return doc;
        }
        catch (Exception e) {
            throw new XSignatureException("Cannot parse the input", e);
        }
    }

    /** Returns the copy of the node within a deep copy of its root. */
    private static Node copy(Node node)
    {
        Node parent = node.getParentNode();

        if (parent == null) {
            return node.cloneNode(true);
        }
        int index = 0;
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            index++;
        }
        return copy(parent).getChildNodes().item(index);
    }

    /**
     * Returns the <code>EncryptedData</code> elements at or below the node,
     * in document order, that the <code>Except</code> parameters of the
     * namespace do not name.
     *
     * @param node the node to search
     * @param transform the <code>ds:Transform</code> element
     * @param ns the namespace of the <code>Except</code> elements
     * @return the list of <code>EncryptedData</code> elements
     * @throws XSignatureException if an <code>Except</code> URI is not a
     *   same-document reference
     */
    protected List getEncryptedData(Node node, Element transform, String ns)
        throws XSignatureException
    {
        Set excepts = new HashSet();

        for (Node n = transform.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (is(n, ns, "Except")) {
                String uri = ((Element)n).getAttribute("URI");
                if (!uri.startsWith("#")) {
                    throw new XSignatureException("Except URI not same-document: " + uri);
                }
                excepts.add(uri.substring(1));
            }
        }

        List list = new ArrayList();
        collect(node, excepts, list);
        return list;
    }

    /** Adds the EncryptedData elements not excepted to the list. */
    private static void collect(Node node, Set excepts, List list)
    {
        if (is(node, XENC, "EncryptedData")) {
            if (!excepts.contains(((Element)node).getAttribute("Id"))) {
                list.add(node);
            }
            return;
        }
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            collect(n, excepts, list);
        }
    }

    private static boolean is(Node n, String ns, String name)
    {
        return n.getNodeType() == Node.ELEMENT_NODE &&
            ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName());
    }

    /**
     * Decrypts an <code>EncryptedData</code> element with a
     * <code>DecryptionContext</code> set up from the factory and resolvers,
     * and either replaces the element by the nodes it decrypts to or returns
     * the decrypted octets.
     *
     * @param encData the <code>EncryptedData</code> element
     * @param replace whether to replace the element
     * @return the decrypted octets, or <code>null</code> if replaced
     * @throws XSignatureException if decryption fails, for instance for a
     *   key that cannot be resolved
     */
    protected byte[] decrypt(Element encData, boolean replace)
        throws XSignatureException
    {
        DecryptionContext dc = new DecryptionContext();
        dc.setAlgorithmFactory(fAlgorithmFactory);
        dc.setKeyInfoResolver(fKeyInfoResolver);
        dc.setIdResolver(fIdResolver);
        dc.setEntityResolver(fEntityResolver);
        dc.setEncryptedKeyRetriever(fEncryptedKeyRetriever);
        dc.setEncryptedType(encData, null, null, null);

        try {
            dc.decrypt();
            if (replace) {
                dc.replace();
                return null;
            }
            return Util.getBytes((InputStream)dc.getData());
        }
        catch (XSignatureException e) {
            throw e;
        }
        catch (Exception e) {
            throw new XSignatureException("Cannot decrypt EncryptedData: " + e.getMessage(), e);
        }
    }

    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

} // class DecryptionTransformer
