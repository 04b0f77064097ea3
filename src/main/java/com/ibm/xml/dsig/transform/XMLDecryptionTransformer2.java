package com.ibm.xml.dsig.transform;

/**
 * The XML mode of the decryption transform
 * (<code>http://www.w3.org/2002/07/decrypt#XML</code>): every
 * <code>EncryptedData</code> element of the input that a
 * <code>dcrpt:Except</code> parameter does not name is replaced by what it
 * decrypts to.
 */
public class XMLDecryptionTransformer2
    extends XMLDecryptionTransformer
{
    /**
     * Creates the transform, whose <code>Except</code> parameters are in the
     * <code>http://www.w3.org/2002/07/decrypt#</code> namespace.
     */
    public XMLDecryptionTransformer2()
    {
        fNamespace = "http://www.w3.org/2002/07/decrypt#";
    }

} // class XMLDecryptionTransformer2
