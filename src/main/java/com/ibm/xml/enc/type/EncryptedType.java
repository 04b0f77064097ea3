package com.ibm.xml.enc.type;

import org.w3c.dom.Element;

/**
 * The abstract <code>xenc:EncryptedType</code>: what
 * <code>EncryptedData</code> and <code>EncryptedKey</code> have in common.
 */
public abstract class EncryptedType
    extends Type
{
    EncryptedType(Element base)
    {
        super(base);
    }

    /**
     * Returns the <code>Id</code> attribute.
     *
     * @return the ID, or <code>null</code>
     */
    public String getId()
    {
        return getAttr("Id");
    }

    /**
     * Returns the <code>Type</code> attribute: the type of the plaintext.
     *
     * @return the type URI, or <code>null</code>
     */
    public String getType()
    {
        return getAttr("Type");
    }

    /**
     * Returns the <code>MimeType</code> attribute.
     *
     * @return the MIME type, or <code>null</code>
     */
    public String getMimeType()
    {
        return getAttr("MimeType");
    }

    /**
     * Returns the <code>Encoding</code> attribute.
     *
     * @return the encoding URI, or <code>null</code>
     */
    public String getEncoding()
    {
        return getAttr("Encoding");
    }

    /**
     * Returns the <code>EncryptionMethod</code> child.
     *
     * @return the encryption method, or <code>null</code>
     */
    public EncryptionMethod getEncryptionMethod()
    {
        Element e = getChild(XENC, "EncryptionMethod");
        return (e == null) ? null : new EncryptionMethod(e);
    }

    /**
     * Returns the <code>ds:KeyInfo</code> child.
     *
     * @return the key information, or <code>null</code>
     */
    public KeyInfo getKeyInfo()
    {
        Element e = getChild(DS, "KeyInfo");
        return (e == null) ? null : new KeyInfo(e);
    }

    /**
     * Returns the <code>CipherData</code> child.
     *
     * @return the cipher data, or <code>null</code>
     */
    public CipherData getCipherData()
    {
        Element e = getChild(XENC, "CipherData");
        return (e == null) ? null : new CipherData(e);
    }

} // class EncryptedType
