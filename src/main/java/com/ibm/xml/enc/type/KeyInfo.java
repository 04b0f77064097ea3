package com.ibm.xml.enc.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The <code>ds:KeyInfo</code> element, as far as XML Encryption uses it:
 * its <code>ds:KeyName</code> and <code>xenc:EncryptedKey</code> children.
 */
public class KeyInfo
    extends Type
{
    private List fKeyIds = new ArrayList();

    /**
     * Creates an empty key information object.
     */
    public KeyInfo()
    {
        super(null);
    }

    /**
     * Creates a view of a <code>ds:KeyInfo</code> element.
     *
     * @param base the element
     */
    public KeyInfo(Element base)
    {
        super(base);
        for (Iterator i = getChildElements().iterator(); i.hasNext(); ) {
            Element e = (Element)i.next();
            if (is(e, DS, "KeyName")) {
                fKeyIds.add(new KeyName(e));
            }
            else if (is(e, XENC, "EncryptedKey")) {
                fKeyIds.add(new EncryptedKey(e));
            }
        }
    }

    /**
     * Appends an encrypted key.
     *
     * @param encryptedKey the encrypted key
     */
    public void addEncryptedKey(EncryptedKey encryptedKey)
    {
        fKeyIds.add(encryptedKey);
    }

    /**
     * Returns the key identifiers, in order.
     *
     * @return a list of <code>KeyName</code>s and <code>EncryptedKey</code>s
     */
    public List getKeyIds()
    {
        return fKeyIds;
    }

} // class KeyInfo
