package com.ibm.xml.dsig.transform;

import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.Transform;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.KeyInfoResolver;

import org.xml.sax.EntityResolver;

/**
 * Base of the decryption transforms of XML Signature. The algorithm factory
 * hands each one the objects it needs to decrypt the encrypted parts of its
 * input.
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

} // class DecryptionTransformer
