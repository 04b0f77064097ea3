package com.ibm.xml.enc;

import java.util.List;

/**
 * Retrieves the <code>EncryptedKey</code>s that hold the key of an encrypted
 * type, by the encrypted type's <code>Id</code> (which an
 * <code>EncryptedKey</code> names in its <code>ReferenceList</code>).
 */
public interface EncryptedKeyRetriever
{
    /**
     * Returns the encrypted keys for an ID.
     *
     * @param id the <code>Id</code> of the encrypted type
     * @return a list of <code>EncryptedKey</code> objects, empty if there
     *   are none
     */
    List retrieve(String id);

} // interface EncryptedKeyRetriever
