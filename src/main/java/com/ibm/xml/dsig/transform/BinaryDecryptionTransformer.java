package com.ibm.xml.dsig.transform;

import com.ibm.xml.dsig.XSignatureException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The binary mode of the decryption transform
 * (<code>http://www.w3.org/2002/07/decrypt#Binary</code>): the one
 * <code>EncryptedData</code> element of the input that no
 * <code>dcrpt:Except</code> parameter names is decrypted, and its octets are
 * the result.
 */
public class BinaryDecryptionTransformer
    extends DecryptionTransformer
{
    private static final String NS = "http://www.w3.org/2002/07/decrypt#";

    /**
     * Decrypts the one <code>EncryptedData</code> element of the data that
     * is not excepted.
     *
     * @param data the input: a <code>Node</code> or the octets of a document
     * @param transform the <code>ds:Transform</code> element, whose
     *   <code>dcrpt:Except</code> children name the elements to leave
     * @return the decrypted octets
     * @throws XSignatureException if there is not exactly one such element
     *   or it cannot be decrypted
     */
    public Object transform(Object data, Element transform)
        throws XSignatureException
    {
        List list = getEncryptedData(getInput(data), transform, NS);

        if (list.size() != 1) {
            throw new XSignatureException(
                "Not one EncryptedData to decrypt but " + list.size());
        }
        return decrypt((Element)list.get(0), false);
    }

} // class BinaryDecryptionTransformer
