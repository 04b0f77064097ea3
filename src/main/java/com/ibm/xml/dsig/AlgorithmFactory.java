package com.ibm.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates the algorithm objects used for XML Signature processing: message
 * digests and transforms, looked up by their algorithm URIs, and document
 * builders. Subclasses add algorithms to the tables.
 */
public class AlgorithmFactory
{
    /** The JCA provider name, or <code>null</code> for any provider. */
    protected String provider;

    /** Maps digest method URIs to JCA message digest names. */
    protected Hashtable digestMethodTable = new Hashtable();

    /** Maps transform URIs to names of <code>Transform</code> classes. */
    protected Hashtable transformTable = new Hashtable();

    private DocumentBuilderFactory fFactory;

    /**
     * Creates a factory.
     *
     * @param provider the JCA provider name, or <code>null</code> for any
     */
    public AlgorithmFactory(String provider)
    {
        this.provider = provider;
        digestMethodTable.put("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1");
        transformTable.put("http://www.w3.org/2000/09/xmldsig#base64",
                           "com.ibm.xml.dsig.transform.Base64Transform");
    }

    /**
     * Returns a message digest for a digest method URI.
     *
     * @param uri the digest method URI
     * @return the message digest
     * @throws NoSuchAlgorithmException if the URI or its digest is unknown
     * @throws NoSuchProviderException if the provider is unknown
     */
    public MessageDigest getDigestMethod(String uri)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        String name = (String)digestMethodTable.get(uri);

        if (name == null) {
            throw new NoSuchAlgorithmException("Unknown algorithm: " + uri);
        }
        return (provider == null) ? MessageDigest.getInstance(name)
                                  : MessageDigest.getInstance(name, provider);
    }

    /**
     * Is called when a message digest is no longer needed. Digests are not
     * pooled, so nothing is kept.
     *
     * @param md the message digest
     * @param uri its digest method URI
     */
    public void releaseDigestMethod(MessageDigest md, String uri)
    {
    }

    /**
     * Returns a new instance of the transform class that the table names for
     * a transform URI.
     *
     * @param uri the transform URI
     * @return the transform
     * @throws NoSuchAlgorithmException if the URI or its class is unknown
     */
    public Transform getTransform(String uri)
        throws NoSuchAlgorithmException
    {
        String name = (uri == null) ? null : (String)transformTable.get(uri);

        if (name == null) {
            throw new NoSuchAlgorithmException("Unknown algorithm: " + uri);
        }
        try {
            return (Transform)Class.forName(name).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError e) {
            NoSuchAlgorithmException nsae =
                new NoSuchAlgorithmException("Class not usable: " + name);
            nsae.initCause(e);
            throw nsae;
        }
    }

    /**
     * Returns a namespace-aware document builder.
     *
     * @return the document builder
     * @throws ParserConfigurationException if none can be created
     */
    public DocumentBuilder getDocumentBuilder()
        throws ParserConfigurationException
    {
        synchronized (this) {
            if (fFactory == null) {
                fFactory = DocumentBuilderFactory.newInstance();
                fFactory.setNamespaceAware(true);
            }
            return fFactory.newDocumentBuilder();
        }
    }

    /**
     * Is called when a document builder is no longer needed. Builders are
     * not pooled, so nothing is kept.
     *
     * @param db the document builder
     */
    public void releaseDocumentBuilder(DocumentBuilder db)
    {
    }

} // class AlgorithmFactory
