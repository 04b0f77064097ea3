package com.ibm.xml.enc;

import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherReference;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.DsTransforms;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptedType;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.Transform;
import com.ibm.xml.enc.type.Transforms;
import com.ibm.xml.enc.type.Type;
import com.ibm.xml.enc.util.DOMUtil;
import com.ibm.xml.enc.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Contains the context information used for decrypting 'EncryptedType'
 * elements. The class is <i>not</i> thread safe.
 * @see com.ibm.xml.dsig.SignatureContext
 */
public class DecryptionContext
{
    //
    // Data
    //

    // root objects
    private EncryptedTypeContainer fEncryptedTypeContainer;
    private EncryptionMethod fEncryptionMethod;
    private AlgorithmParameterSpec fParameters;

    // keys
    private Key fKey;

    // other objects
    private AlgorithmFactoryExtn fAlgorithmFactory;
    private KeyInfoResolver fKeyInfoResolver;
    private IDResolver fIdResolver;
    private EntityResolver fEntityResolver;
    private EncryptedKeyRetriever fEncryptedKeyRetriever;

    // decryption output
    private Object fData;
    private String fType;
    private String fMimeType;
    private String fEncoding;

    //
    // Public methods
    //

    /**
     * Sets the encrypted type whose decryption is desired.
     *
     * @param encType InputStream containing an EncryptData or EncryptedKey
     *   XML element
     * @param type the type of EncryptedType
     * @param encMeth the 'EncryptedMethod' element, overrides one specified
     *   by the encryption type
     * @param keyInfo the 'KeyInfo' element, overrides one specified by the
     *   encryption type
     */
    public void setEncryptedType(
        InputStream encType,
        String type,
        Element encMeth,
        Element keyInfo)
        throws IOException, ParserConfigurationException, SAXException
    {
        Element e = null;

        if (encType != null) {
            DocumentBuilder db = fAlgorithmFactory.getDocumentBuilder();
            e = db.parse(encType).getDocumentElement();
            fAlgorithmFactory.releaseDocumentBuilder(db);
        }

        setEncryptedType(e, type, encMeth, keyInfo);

    } // setEncryptedType(InputStream,String,Element,Element)

    /**
     * Sets the encrypted type whose decryption is desired.
     *
     * @param encType EncryptData or EncryptedKey XML element
     * @param type the type of EncryptedType
     * @param encMeth the 'EncryptedMethod' element, overrides one specified
     *   by the encryption type
     * @param keyInfo the 'KeyInfo' element, overrides one specified by the
     *   encryption type
     */
    public void setEncryptedType(
        Element encType, String type, Element encMeth, Element keyInfo)
    {
        fEncryptedTypeContainer = new EncryptedTypeContainer(
            encType, type, encMeth, keyInfo);
    }

    /**
     * Sets the encrypted type whose decryption is desired.
     *
     * @param encType EncryptData or EncryptedKey object
     * @param type the type of EncryptedType
     * @param encMeth the 'EncryptedMethod' element, overrides one specified
     *   by the encryption type
     * @param keyInfo the 'KeyInfo' element, overrides one specified by the
     *   encryption type
     */
    void setEncryptedType(
        EncryptedType encType,
        String type,
        EncryptionMethod encMeth,
        KeyInfo keyInfo)
    {
        fEncryptedTypeContainer = new EncryptedTypeContainer(
            encType, type, encMeth, keyInfo);
    }

    /**
     * Sets the encryption method. Overrides the <code>EncryptionType</code>
     * element.
     *
     * @param encMeth the <code>EncryptionMethod</code> element
     */
    public void setEncryptionMethod(
        Element encMeth)
    {
        EncryptionMethod em = null;

        if (encMeth != null) {
            em = new EncryptionMethod(encMeth);
        }

        setEncryptionMethod(em);

    } // setEncryptionMethod(Element):void

    /**
     * Sets the encryption method. Overrides the <code>EncryptionType</code>
     * element.
     *
     * @param encMeth the <code>EncryptionMethod</code> element
     */
    void setEncryptionMethod(
        EncryptionMethod encMeth)
    {
        fEncryptionMethod = encMeth;
    }

    /**
     * Sets the parameters specification for the algorithm.
     *
     * @param params parameters for the algorithm
     */
    public void setParameters(AlgorithmParameterSpec params)
    {
        fParameters = params;
    }

    /**
     * Sets the decryption key.
     *
     * @param key decryption key
     */
    public void setKey(Key key)
    {
        fKey = key;
    }

    /**
     * Sets the factory that is used to create objects needed for
     * decryption. 
     *
     * @param factory user-defined algorithm factory
     * @see com.ibm.xml.enc.AlgorithmFactoryExtn
     */
    public void setAlgorithmFactory(AlgorithmFactoryExtn factory)
    {
        fAlgorithmFactory = factory;
    }

    /**
     * Sets the <code>KeyInfoResolver</code> that can be used to resolve
     * key information in <code>KeyInfo</code> objects.
     *
     * @param resolver <code>KeyInfoResolver</code> to use for resolving
     *   key information
     */
    public void setKeyInfoResolver(
        KeyInfoResolver resolver)
    {
        fKeyInfoResolver = resolver;
    }

    /**
     * Sets the <code>IDResolver</code> that is used to dereference
     * <code>ID</code> attribute values.
     *
     * @param resolver <code>IDResolver</code> to use for resolving IDs
     */
    public void setIdResolver(IDResolver resolver)
      {
        fIdResolver = resolver;
      }

    /**
     * Sets the <code>EntityResolver</code> that may be used to resolve
     * external references.
     *
     * @param resolver <code>EntityResolver</code> to use for resolving
     *   external entities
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
     * Returns the decrypted data. For an <code>EncryptedData</code> element
     * the data is an <code>InputStream</code> of the decrypted bytes; for an
     * <code>EncryptedKey</code> element it is the unwrapped key. After
     * <code>getDataAsNodeList()</code> has been called, it may also be a
     * <code>NodeList</code>.
     * <p>
     * The data is valid after the <code>decrypt()</code> method is called.
     *
     * @return the decrypted data
     * @see #decrypt()
     */
    public Object getData()
    {
        return(fData);
    }

    /**
     * Returns the decrypted data as a <code>NodeList</code>. Decrypted data
     * held as an <code>InputStream</code> is parsed and imported into the
     * document of the encrypted element.
     *
     * @return the decrypted data as a <code>NodeList</code>
     */
    public NodeList getDataAsNodeList()
        throws IOException, ParserConfigurationException, SAXException,
        StructureException
    {
        if (fData != null) {
            if (fType == null) {
                throw new StructureException("Type attribute not specified");
            }
            else if (fType.equals("http://www.w3.org/2001/04/xmlenc#Element") ||
                     fType.equals("http://www.w3.org/2001/04/xmlenc#Content")) {
                if (fData instanceof InputStream) {
                    Element base = fEncryptedTypeContainer.getET().getBase();
                    byte[] bytes = Util.getBytes((InputStream)fData);
                    bytes = wrapData(bytes, base);
                    fData = DOMUtil.getChildNodes(parseData(bytes, base));
                }
                else if (fData instanceof NodeList) {
                    // already a NodeList
                }
                else {
                    throw new RuntimeException(
                        "Instance of unknown class: " +
                        fData.getClass().getName());
                }
            }
            else {
                throw new StructureException("Unknown type: "+fType);
            }
        }

        return((NodeList)fData);

    } // getDataAsNodeList():NodeList

    /**
     * Returns the decrypted data type. The data type is valid after the
     * <code>decrypt()</code> method is called.
     *
     * @return the decrypted data type
     * @see #decrypt()
     */
    public String getType()
    {
        return(fType);
    }

    /**
     * Returns the decrypted data MIME type. The data MIME type is valid after
     * the <code>decrypt()</code> method is called.
     *
     * @return the decrypted data MIME type
     * @see #decrypt()
     */
    public String getMimeType()
    {
        return(fMimeType);
    }

    /**
     * Returns the decrypted data encoding. The data encoding is valid after
     * the <code>decrypt()</code> method is called.
     *
     * @return the decrypted data encoding
     * @see #decrypt()
     */
    public String getEncoding()
    {
        return(fEncoding);
    }

    /**
     * Returns the key used to decrypt the data. This method should only be
     * called after a <code>KeyInfo</code> object has been processed which
     * presents the key.
     *
     * @return decryption key
     */
    public Key getKey()
    {
        return(fKey);
    }

    /**
     * Decrypts the data. This method first checks to see if a <code>Key</code>
     * object was specied directly. If not, a <code>KeyInfo</code> element
     * was specified, the <code>keyInfoResolver</code> is called to resolve the
     * key. If the <code>EncryptedType</code> was not a <code>EncryptedKey</code>
     * element, then the <code>Key</code> object is used to decrypt the data
     * as specified by the <code>EncryptionMethod</code> element. If the
     * <code>EncryptedType</code> was an <code>EncryptedKey</code> element,
     * then the <code>EncryptionMethod</code> element is used to unwrap the
     * encoded key value contained in the <code>CipherData</code> element.
     * <p>
     * Upon a successful decryption, the encryption key, decrypted data, decrypted
     * data type, and decrypted data MIME type are available as part of this
     * <code>DecryptionContext</code> instance.
     *
     * @throws BadPaddingException if the padding used on the data is incorrect
     * @throws IOException if an I/O error occurs
     * @throws IllegalBlockSizeException if the block size used on the data is
     *   incorrect
     * @throws InvalidAlgorithmParameterException if an investigation of the
     *   parameters required by an encryption algorithm reveals that it is not
     *   properly initialized
     * @throws InvalidKeyException if the encryption key is invalid
     * @throws KeyInfoResolvingException if a failure occurs while resolving the
     *   key
     * @throws NoSuchAlgorithmException if the algorithm specified by the
     *   <code>EncryptionMethod</code> element is not supported
     * @throws NoSuchPaddingException if the padding scheme specified by the
     *   algorithm is not supported
     * @throws NoSuchProviderException if the provider specified by this
     *   factory does not support the algorithm specified by the
     *   <code>EncryptionMethod</code> element
     * @throws StructureException if the passed DOM <code>Element</code> does
     *   not match the <code>XML Encryption</code> schema
     * @throws XSignatureException if a general failure occurs while decrypting
     *   the data
     */
    public void decrypt()
        throws BadPaddingException, IOException, IllegalBlockSizeException,
        InvalidAlgorithmParameterException, InvalidKeyException,
        KeyInfoResolvingException, NoSuchAlgorithmException, NoSuchPaddingException,
        NoSuchProviderException, StructureException, XSignatureException
    {
        if (fEncryptedTypeContainer == null) {
            throw new NullPointerException(
                "Neither encrypted data nor key specified");
        }

        // create root object

        EncryptedType et = fEncryptedTypeContainer.getET();

        if (et == null) {
            throw new NullPointerException(
                "Neither EncryptedData nor EncryptedKey element specified");
        }

        // decrypt data

        if (et instanceof EncryptedData) {
            EncryptionEngine encryptionEngine =
                getEncryptionEngine(Cipher.DECRYPT_MODE);
            InputStream inputStream = getInputStream();

            fData = new EncryptionInputStream(inputStream, encryptionEngine);
        }
        else if (et instanceof EncryptedKey) {
            EncryptionEngine encryptionEngine =
                getEncryptionEngine(Cipher.UNWRAP_MODE);
            byte[] bytes = Util.getBytes(getInputStream());
            String type = fEncryptedTypeContainer.getType();

            fData = encryptionEngine.unwrap(bytes, fEncryptionMethod, type);
        }

        fType = fEncryptedTypeContainer.getType();
        fMimeType = et.getMimeType();
        fEncoding = et.getEncoding();

    } // decrypt()

    //
    // Private methods
    //

    /**
     * Returns the encryption/decrpytion engine for a specific mode of use.
     */
    private EncryptionEngine getEncryptionEngine(
        int opMode)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
        KeyInfoResolvingException, NoSuchAlgorithmException,
        NoSuchPaddingException, NoSuchProviderException, StructureException
    {
        // create engine

        EncryptionMethod em = fEncryptedTypeContainer.getEM();

        if (em == null) {
            throw new StructureException(
                "EncryptionMethod element not specified"); 
        }

        if (fAlgorithmFactory == null) {
            throw new NullPointerException("Algorithm factory not specified");
        }

        EncryptionEngine engine = fAlgorithmFactory.getEncryptionEngine(em);

        // initialize engine

        Key key = _getKey();

        if (key == null) {
            throw new NullPointerException("Key not specified or obtained");
        }

        engine.init(opMode, key, fParameters);

        return(engine);

    } // getEncryptionEngine(int):EncryptionEngine

    /**
     * Internally returns the key used to decrypt this encrypted data.
     */
    private Key _getKey()
        throws KeyInfoResolvingException
    {
        if (fKey == null) {
            KeyInfo ki = fEncryptedTypeContainer.getKI();

            if (ki != null && fKeyInfoResolver != null) {
                fKey = fKeyInfoResolver.resolve(
                    ki, fEncryptedTypeContainer.getEM());
            }
        }

        if (fKey == null) {
            String id = fEncryptedTypeContainer.getET().getId();

            if (id != null && fEncryptedKeyRetriever != null &&
                fKeyInfoResolver != null) {
                KeyInfo ki = new KeyInfo();
                Iterator iterator = fEncryptedKeyRetriever.retrieve(id).iterator();

                while (iterator.hasNext()) {
                    ki.addEncryptedKey((EncryptedKey)iterator.next());
                }

                fKey = fKeyInfoResolver.resolve(
                    ki, fEncryptedTypeContainer.getEM());
            }
        }

        return(fKey);

    } // _getKey():Key

    /**
     * Returns the input stream of cipher data to be decrypted.
     */
    private InputStream getInputStream()
        throws StructureException, XSignatureException
    {
        CipherData cipherData = fEncryptedTypeContainer.getET().getCipherData();
        
        if (cipherData == null) {
            throw new StructureException("CipherData element not specified");
        }

        Type cipherType = cipherData.getCipherData();

        byte[] bytes = null;

        if (cipherType == null) {
            throw new StructureException(
                "Neither CipherValue nor CipherReference element specified");
        }

        if (cipherType instanceof CipherValue) {
            bytes = ((CipherValue)cipherType).getValue();

            if (bytes == null) {
                throw new StructureException(
                    "Cipher value not specified");
            }
        }
        else if (cipherType instanceof CipherReference) {
            CipherReference cr = (CipherReference)cipherType;
            String uri = cr.getURI();

            if (uri == null) {
                throw new StructureException(
                    "URI attribute not specified");
            }

            Element base = cr.getBase();
            Transforms transforms = cr.getTransforms();

            if (transforms != null) {
                // set transforms to embedded transforms

                DsTransforms dsTransforms = new DsTransforms();
                Iterator iterator = transforms.getTransforms().iterator();

                while (iterator.hasNext()) {
                    dsTransforms.addTransform((Transform)iterator.next());
                }
                
                Element transformElement = dsTransforms.createElement(
                    base.getOwnerDocument(), true);

                base = (Element) base.cloneNode(false);
                base.appendChild(transformElement);
            }

            // resolve reference

            SignatureContext signatureContext = new SignatureContextExtn();
            signatureContext.setAlgorithmFactory(fAlgorithmFactory);
            signatureContext.setIDResolver(fIdResolver);
            signatureContext.setEntityResolver(fEntityResolver);

            bytes = signatureContext.retrieve(
                base);
        }

        return(new ByteArrayInputStream(bytes));

    } // getInputStream():InputStream

    /**
     * This method replaces the node that is the source for the encrypted type
     * with the results of the decryption.
     *
     * @throws IOException if an I/O error occurs
     * @throws ParserConfigurationException if a parser configuration problem
     *   occurs
     * @throws SAXException if a SAX exception occurs
     * @throws StructureException if the passed DOM <code>Element</code> does
     *   not match the <code>XML Encryption</code> schema
     */
    public void replace()
        throws IOException, ParserConfigurationException, SAXException,
        StructureException
    {
        // get nodeset

        NodeList nl = getDataAsNodeList();

        if (nl == null) {
            throw new NullPointerException("Data not obtained");
        }

        // replace element with nodeset

        DOMUtil.replaceNode(fEncryptedTypeContainer.getET().getBase(), nl);

    } // replace()

    /**
     * Wraps the decrypted data with dummy namespace and entity declarations
     * and returns the wrapped data held in a byte array.
     *
     * @param data decrypted data
     * @param node node whose document entities and in-scope namespace
     *   declarations are copied into the wrapper
     * @return the decrypted data wrapped with dummy namespace and entity
     *   declarations
     */
    public static byte[] wrapData(
        byte[] data, Node node) 
    {
        // check node

        NamedNodeMap entities = null;

        if (node != null) {
            DocumentType doctype = node.getOwnerDocument().getDoctype();

            if (doctype != null) {
                entities = doctype.getEntities();
            }
        }

        // get all ancestor namespaces

        Map namespaceAttrs = DOMUtil.getNamespaceDeclAttrNodes(node);

        // wrap data

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            Entity e;

            XMLWriter writer = new XMLWriter(output);

            // if we have a doctype - add it here
            if (entities != null && entities.getLength() > 0) {
                writer.printText("<!DOCTYPE dummy [");

                for (int i = entities.getLength()-1; i >= 0; i--) {
                    e = (Entity)entities.item(i);
                if (e.getNotationName() != null)  {
                  // this is an unparsed entity, we cannot write it out
                  continue;
                }

                    writer.printText("<!ENTITY "+e.getNodeName()+" ");

                    if (e.getSystemId() != null) {
                        String publicId = e.getPublicId();

                        if (publicId != null) {
                            writer.printText("PUBLIC ");
                            writer.printDoctypeURL(publicId);
                            writer.printText(' ');
                        }
                        else {
                            writer.printText("SYSTEM ");
                        }

                        writer.printDoctypeURL(e.getSystemId());
                    }
                    else {
                        // the entity's nodes are written as escaped markup, and its &, % and "
                        // as character references, so that the value parses back to the nodes
                        ByteArrayOutputStream value = new ByteArrayOutputStream();
                        XMLWriter valueWriter = new XMLWriter(value);
                        valueWriter.printText(DOMUtil.cloneChildNodes(e), true);
                        valueWriter.flush();
                        writer.printText('"' + value.toString("UTF-8").replace("&", "&#38;")
                            .replace("%", "&#37;").replace("\"", "&#34;") + '"');
                    }

                    writer.printText('>');
                }

                writer.printText("]>");
            }

            writer.printText("<dummy");

            if (namespaceAttrs != null && namespaceAttrs.size() > 0) {
                Iterator iterator = namespaceAttrs.values().iterator();

                while (iterator.hasNext()) {
                    Attr attr = (Attr)iterator.next();

                    writer.printText(" "+attr.getName()+"=\"");

                    String value = attr.getValue();

                    if (value == null) {
                        value = "";
                    }

                    writer.printEscaped(value);

                    writer.printText('"');

                } // for all namespace declaration attributes
            }

            writer.printText('>');
            writer.flush();
            if (data != null) {
                output.write(data);
            }
            writer.printText("</dummy>");
            writer.flush();
            output.close();

        }
        catch (IOException e) {
            e.printStackTrace(); // this should NOT happen
        }

        return output.toByteArray();

    } // wrapData(byte[],Node):byte[]

    /**
     * Parses the decrypted data and returns the resulting document.
     *
     * @param data decrypted data
     * @return the document created by parsing the decrypted data
     */
    private Element parseData(
        byte[] data,
        Node node)
        throws IOException, ParserConfigurationException, SAXException
    {
        // parse data into new document and get element

        DocumentBuilder builder = fAlgorithmFactory.getDocumentBuilder();
        InputStream inputStream = new ByteArrayInputStream(data);
        Document newDoc = builder.parse(inputStream);
        Element elem = newDoc.getDocumentElement();
        fAlgorithmFactory.releaseDocumentBuilder(builder);

        // migrate element to existing document

        if (node != null) {
            Document d = node.getOwnerDocument();

            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                d = (Document)node;
            }

            elem = (Element)d.importNode(elem, true);
        }

        return(elem);

    } // parseData(byte[],Node):Element

    //
    // Private static data
    //

    private static final Class[] adoptNodeArgs =
    {
        Node.class
    };

} // class DecryptionContext
