package com.ibm.xml.dsig.transform;

import com.ibm.xml.dsig.XSignatureException;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The decryption transform of the earlier draft
 * (<code>http://www.w3.org/2001/04/decrypt#</code>), which works as the XML
 * mode: every <code>EncryptedData</code> element of the input that an
 * <code>Except</code> parameter does not name is replaced by what it
 * decrypts to.
 */
public class XMLDecryptionTransformer
    extends DecryptionTransformer
{
    /** The namespace of the <code>Except</code> parameters. */
    protected String fNamespace = "http://www.w3.org/2001/04/decrypt#";

    /**
     * Decrypts the <code>EncryptedData</code> elements of the data that are
     * not excepted, in a copy of the data, and replaces each one by the
     * nodes it decrypts to.
     *
     * @param data the input: a <code>Node</code> or the octets of a document
     * @param transform the <code>ds:Transform</code> element, whose
     *   <code>Except</code> children name the elements to keep
     * @return the node with the elements decrypted
     * @throws XSignatureException if an element cannot be decrypted
     */
    public Object transform(Object data, Element transform)
        throws XSignatureException
    {
        Node node = getInput(data);

        for (Iterator i = getEncryptedData(node, transform, fNamespace).iterator(); i.hasNext(); ) {
            decrypt((Element)i.next(), true);
        }
        return node;
    }

} // class XMLDecryptionTransformer
