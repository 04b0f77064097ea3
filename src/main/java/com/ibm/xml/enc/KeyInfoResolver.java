package com.ibm.xml.enc;

import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;

import java.security.Key;

/**
 * Resolves the key that key information names, for use with an encryption
 * method.
 */
public interface KeyInfoResolver
{
    /**
     * Returns the key that the key information names.
     *
     * @param keyInfo the key information
     * @param encMeth the encryption method that the key is for
     * @return the key, or <code>null</code> if none is found
     * @throws KeyInfoResolvingException if resolving fails
     */
    Key resolve(KeyInfo keyInfo, EncryptionMethod encMeth)
        throws KeyInfoResolvingException;

} // interface KeyInfoResolver
