package com.ibm.xml.enc;

import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptedType;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;

import org.w3c.dom.Element;

/**
 * Holds an encrypted type to decrypt with what overrides its own parts: an
 * encryption method, key information or type given here is used instead of
 * the encrypted type's own.
 */
class EncryptedTypeContainer
{
    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    private EncryptedType fET;
    private String fType;
    private EncryptionMethod fEM;
    private KeyInfo fKI;

    /**
     * Creates a container of elements.
     *
     * @param encType an <code>EncryptedData</code> or
     *   <code>EncryptedKey</code> element, or <code>null</code>
     * @param type the type, or <code>null</code>
     * @param encMeth an <code>EncryptionMethod</code> element, or
     *   <code>null</code>
     * @param keyInfo a <code>ds:KeyInfo</code> element, or <code>null</code>
     */
    EncryptedTypeContainer(Element encType, String type, Element encMeth, Element keyInfo)
    {
        this(toEncryptedType(encType), type,
             (encMeth == null) ? null : new EncryptionMethod(encMeth),
             (keyInfo == null) ? null : new KeyInfo(keyInfo));
    }

    /**
     * Creates a container of objects.
     *
     * @param encType the encrypted type, or <code>null</code>
     * @param type the type, or <code>null</code>
     * @param encMeth the encryption method, or <code>null</code>
     * @param keyInfo the key information, or <code>null</code>
     */
    EncryptedTypeContainer(EncryptedType encType, String type, EncryptionMethod encMeth,
                           KeyInfo keyInfo)
    {
        fET = encType;
        fType = type;
        fEM = encMeth;
        fKI = keyInfo;
    }

    private static EncryptedType toEncryptedType(Element e)
    {
        if (e != null && XENC.equals(e.getNamespaceURI())) {
            if ("EncryptedData".equals(e.getLocalName())) {
                return new EncryptedData(e);
            }
            if ("EncryptedKey".equals(e.getLocalName())) {
                return new EncryptedKey(e);
            }
        }
        return null;
    }

    /** Returns the encrypted type, or <code>null</code>. */
    EncryptedType getET()
    {
        return fET;
    }

    /** Returns the encryption method given here, else the encrypted type's. */
    EncryptionMethod getEM()
    {
        return (fEM != null || fET == null) ? fEM : fET.getEncryptionMethod();
    }

    /** Returns the key information given here, else the encrypted type's. */
    KeyInfo getKI()
    {
        return (fKI != null || fET == null) ? fKI : fET.getKeyInfo();
    }

    /** Returns the type given here, else the encrypted type's. */
    String getType()
    {
        return (fType != null || fET == null) ? fType : fET.getType();
    }

} // class EncryptedTypeContainer
