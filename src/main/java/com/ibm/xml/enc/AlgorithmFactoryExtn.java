package com.ibm.xml.enc;

import com.ibm.xml.dsig.AlgorithmFactory;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.Transform;
import com.ibm.xml.dsig.transform.DecryptionTransformer;
import com.ibm.xml.enc.type.EncryptionMethod;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;

/**
 * An extension of the <code>AlgorithmFactory</code> class that supports
 * encryption <code>Transform</code> classes and includes additional classes
 * that are used only within the <code>DecryptionContext</code> class. 
 */
public class AlgorithmFactoryExtn
    extends AlgorithmFactory
{
    //
    // Data
    //

    // other objects
    private KeyInfoResolver fKeyInfoResolver;
    private IDResolver fIdResolver;
    private EntityResolver fEntityResolver;
    private EncryptedKeyRetriever fEncryptedKeyRetriever;

    //
    // Constructors
    //

    /**
     * Creates an <code>AlgorithmFactoryExtn</code>.
     */
    public AlgorithmFactoryExtn()
    {
        super(null);

        digestMethodTable.put("http://www.w3.org/2001/04/xmlenc#sha256", "SHA256");
        digestMethodTable.put("http://www.w3.org/2001/04/xmlenc#sha512", "SHA512");
        digestMethodTable.put("http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160");

        transformTable.put("http://www.w3.org/2001/04/decrypt#", "com.ibm.xml.dsig.transform.XMLDecryptionTransformer");
        transformTable.put("http://www.w3.org/2002/07/decrypt#XML", "com.ibm.xml.dsig.transform.XMLDecryptionTransformer2");
        transformTable.put("http://www.w3.org/2002/07/decrypt#Binary", "com.ibm.xml.dsig.transform.BinaryDecryptionTransformer");
    }

    /**
     * Sets the provider of this factory.
     *
     * @param provider provider of this factory
     */
    public void setProvider(
        String provider)
    {
        this.provider = provider;
    }

    /**
     * Sets the <code>KeyInfoResolver</code> that can be used by
     * <code>Transform</code> classes to resolve key information.
     *
     * @param resolver <code>KeyInfoResolver</code> that can be used by
     *   <code>Transform</code> classes to resolve key information
     */
    public void setKeyInfoResolver(
        KeyInfoResolver resolver)
    {
        fKeyInfoResolver = resolver;
    }

    /**
     * Sets the <code>IDResolver</code> that can be used by
     * <code>Transform</code> classes to resolve <code>ID</code> attribute
     * values.
     *
     * @param resolver <code>IDResolver</code> that can be used by
     *   <code>Transform</code> classes to resolve <code>ID</code> attribute
     *   values
     */
    public void setIdResolver(
        IDResolver resolver)
      {
        fIdResolver = resolver;
      }

    /**
     * Sets the <code>EntityResolver</code> that can be used by
     * <code>Transform</code> classes.
     *
     * @param resolver <code>EntityResolver</code> used to resolve user
     *   <code>Transform</code> classes
     */
    public void setEntityResolver(
        EntityResolver resolver)
    {
        fEntityResolver = resolver;
    }

    /**
     * Sets the EncryptedKeyRetriever used to retrieve EncryptedKey elements
     * with a specified ID.
     *
     * @param retriever The EncryptedKeyRetriever used to retrieve EncryptedKey
     *   elements with a specified ID.
     */
    public void setEncryptedKeyRetriever(
        EncryptedKeyRetriever retriever)
    {
        fEncryptedKeyRetriever = retriever;
    }

    /**
     * Returns an <code>EncryptionEngine</code> that corresponds to the
     * given <code>EncryptionMethod</code> element.
     *
     * @param encMeth the <code>EncryptionMethod</code> element for which to
     *   return an <code>EncryptionEngine</code>
     * @return the <code>EncryptionEngine</code> for the given
     *   <code>EncryptionMethod</code> element
     * @throws NoSuchAlgorithmException if the algorithm specified by the given
     *   <code>EncryptionMethod</code> element is not supported
     * @throws NoSuchPaddingException if the padding scheme specified by the
     *   algorithm is not supported
     * @throws NoSuchProviderException if the provider specified by this
     *   <code>AlgorithmFactory</code> object is unknown or does not support
     *   the algorithm specified by the given <code>EncryptionMethod</code>
     *   element
     * @throws StructureException if the structure of the given
     *   <code>EncryptionMethod</code> element is invalid
     */
    public EncryptionEngine getEncryptionEngine(
        EncryptionMethod encMeth)
        throws NoSuchAlgorithmException, NoSuchPaddingException,
        NoSuchProviderException, StructureException
    {
        if (encMeth == null) {
            throw new NullPointerException("EncryptionMethod not specified");
        }

        String algorithm = encMeth.getAlgorithm();
        EncryptionEngine engine = null;

        if (algorithm == null) {
            throw new StructureException("Algorithm not specified");
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
            engine = new EncryptionEngine.TripleDESCBC(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
            engine = new EncryptionEngine.AES128CBC(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
            engine = new EncryptionEngine.AES192CBC(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc")) {
            engine = new EncryptionEngine.AES256CBC(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5")) {
            engine = new EncryptionEngine.RSA15(encMeth, provider, this);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
            engine = new EncryptionEngine.RSAOAEP(encMeth, provider, this);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes")) {
            engine = new EncryptionEngine.KWTripleDES(encMeth, provider, this);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128")) {
            engine = new EncryptionEngine.KWAES128(encMeth, provider, this);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192")) {
            engine = new EncryptionEngine.KWAES192(encMeth, provider, this);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {
            engine = new EncryptionEngine.KWAES256(encMeth, provider, this);
        }
        else {
            throw new NoSuchAlgorithmException(
                "Unknown algorithm: " + algorithm);
        }

        return(engine);

    } // getEncryptionEngine(EncryptionMethod):EncryptionEngine

    /**
     * Returns a <code>KeyGenerationEngine</code> that corresponds to the
     * given <code>EncryptionMethod</code> element.
     *
     * @param encMeth the <code>EncryptionMethod</code> element for which to
     *   return an <code>KeyGenerationEngine</code>
     * @return the <code>KeyGenerationEngine</code> for the given
     *   <code>EncryptionMethod</code> element
     * @throws NoSuchAlgorithmException if the algorithm specified by the given
     *   <code>EncryptionMethod</code> element is not supported
     * @throws NoSuchProviderException if the provider specified by this
     *   <code>AlgorithmFactory</code> object is unknown or does not support
     *   the algorithm specified by the given <code>EncryptionMethod</code>
     *   element
     * @throws StructureException if the structure of the given
     *   <code>EncryptionMethod</code> element is invalid
     */
    public KeyGenerationEngine getKeyGenerationEngine(
        EncryptionMethod encMeth)
        throws NoSuchAlgorithmException, NoSuchProviderException,
        StructureException
    {
        if (encMeth == null) {
            throw new NullPointerException("EncryptionMethod not specified");
        }

        String algorithm = encMeth.getAlgorithm();
        KeyGenerationEngine engine = null;

        if (algorithm == null) {
            throw new StructureException("Algorithm not specified");
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")||algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes")) {
            engine = new KeyGenerationEngine.TripleDES(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")||algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128")) {
            engine = new KeyGenerationEngine.AES128(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc")||algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192")) {
            engine = new KeyGenerationEngine.AES192(encMeth, provider);
        }
        else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc")||algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")) {
            engine = new KeyGenerationEngine.AES256(encMeth, provider);
        }
        else {
            throw new NoSuchAlgorithmException(
                "Unknown algorithm: " + algorithm);
        }

        return(engine);

    } // getKeyGenerationEngine(EncryptionMethod):KeyGenerationEngine

    /**
     * Is called when a <code>KeyGenerationEngine</code> is no longer needed so
     * that the given <code>KeyGenerationEngine</code> can be recycled. This can
     * be used to recycle resources such as encryption cipher objects when
     * padding or chaining is not used.
     *
     * @param kge the <code>KeyGenerationEngine</code> that is no longer needed
     */
    public void releaseKeyGenerationEngine(
        KeyGenerationEngine kge)
    {
    }

    /**
     * Returns an <code>EncodingEngine</code> that corresponds to the given
     * algorithm.
     *
     * @param uri the URI that identifies the algorithm
     * @return the <code>EncodingEngine</code> for the given algorithm
     * @throws NoSuchAlgorithmException if the given algorithm is not supported
     */
    public EncodingEngine getEncodingEngine(
        String uri)
        throws NoSuchAlgorithmException
    {
        EncodingEngine engine = null;

        if (uri == null) {
            throw new NullPointerException("Algorithm not specified");
        }
        else if (uri.equals("http://www.w3.org/2000/09/xmldsig#base64")) {
            engine = new EncodingEngine.Base64();
        }
        else if (uri.equals("http://www.research.example/xmlenc#hex")) {
            engine = new EncodingEngine.Hex();
        }
        else {
            throw new NoSuchAlgorithmException(
                "Unknown algorithm: " + uri);
        }

        return(engine);

    } // getEncodingEngine(String):EncodingEngine

    /**
     * Returns an <code>DOMSerializationEngine</code> that corresponds to the
     * given type.
     *
     * @param type the URI that identifies the type
     * @return the <code>DOMSerializationEngine</code> for the given algorithm
     * @throws NoSuchAlgorithmException if the given type is not supported
     */
    public DOMSerializationEngine getDOMSerializationEngine(
        String type)
        throws NoSuchAlgorithmException
    {
        DOMSerializationEngine engine = null;

        if (type == null) {
            throw new NullPointerException("Type not specified");
        }
        else if (type.equals("http://www.w3.org/2001/04/xmlenc#Element")) {
            engine = new DOMSerializationEngine.XMLElement();
        }
        else if (type.equals("http://www.w3.org/2001/04/xmlenc#Content")) {
            engine = new DOMSerializationEngine.XMLContent();
        }
        else {
            throw new NoSuchAlgorithmException(
                "Unknown type: " + type);
        }

        return engine;

    } // getDOMSerializationEngine(String):DOMSerializationEngine

    /**
     * Returns a namespace-aware <code>DocumentBuilder</code> from the shared
     * <code>DocumentBuilderFactoryExtn</code>.
     *
     * @return a <code>DocumentBuilder</code>
     * @throws ParserConfigurationException if none can be created
     */
    public DocumentBuilder getDocumentBuilder()
        throws ParserConfigurationException
    {
        return(DocumentBuilderFactoryExtn.getDocumentBuilder());
    }

    /***
     * Returns a <code>Transform</code> that corresponds to the given algorithm.
     *
     * @param uri the URI that identifies the algorithm
     * @return a <code>Transform</code> that corresponds to the given algorithm
     * @throws NoSuchAlgorithmException if the given algorithm is not supported
     */
    public Transform getTransform(
        String uri)
        throws NoSuchAlgorithmException
    {
        Transform trans = super.getTransform(uri);

        if (trans instanceof DecryptionTransformer) {
            DecryptionTransformer dt = (DecryptionTransformer) trans;
            dt.setAlgorithmFactory(this);
            dt.setKeyInfoResolver(fKeyInfoResolver);
            dt.setIdResolver(fIdResolver);
            dt.setEntityResolver(fEntityResolver);
            dt.setEncryptedKeyRetriever(fEncryptedKeyRetriever);
        }

        return(trans);

    } // getTransform(String):Transform

} // class AlgorithmFactoryExtn
