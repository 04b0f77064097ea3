package com.ibm.xml.enc;

import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.KeyName;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Iterator;

/**
 * Resolves the key that a <code>KeyInfo</code> names. Its key identifiers
 * are walked in order, the key found so far being handed along: a
 * <code>KeyName</code> is looked up in the key store set on this resolver,
 * and an <code>EncryptedKey</code> is decrypted, its own
 * <code>KeyInfo</code> being resolved by this resolver. Subclasses may
 * resolve key names further by overriding
 * {@link #resolveKeyName(KeyName,EncryptionMethod,Key)}.
 */
public class KeyInfoResolverBase
    implements KeyInfoResolver
{
    /**
     * Whether keys are resolved for encryption rather than decryption.
     * False here; subclasses that resolve keys to encrypt with set it.
     */
    protected boolean fInEncryptMode;

    private KeyStore fKeyStore;
    private char[] fPassword;
    private AlgorithmFactoryExtn fAlgorithmFactory = new AlgorithmFactoryExtn();

    /**
     * Creates a resolver without a key store.
     */
    public KeyInfoResolverBase()
    {
    }

    /**
     * Sets the key store that holds named keys, with the password that
     * recovers them.
     *
     * @param keyStore the key store, or <code>null</code> for none
     * @param password the password of the keys
     */
    public void setKeyStore(KeyStore keyStore, char[] password)
    {
        fKeyStore = keyStore;
        fPassword = password;
    }

    /**
     * Returns the key that the key information names.
     *
     * @param keyInfo the key information
     * @param encMeth the encryption method that the key is for
     * @return the key, or <code>null</code> if none is found
     * @throws KeyInfoResolvingException if resolving fails
     */
    public Key resolve(KeyInfo keyInfo, EncryptionMethod encMeth)
        throws KeyInfoResolvingException
    {
        Key key = null;
        Iterator i = keyInfo.getKeyIds().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof KeyName) {
                KeyName kn = (KeyName)o;
                if (key == null && fKeyStore != null) {
                    try {
                        key = fKeyStore.getKey(kn.getName(), fPassword);
                    }
                    catch (GeneralSecurityException e) {
                        throw failure(e);
                    }
                }
                key = resolveKeyName(kn, encMeth, key);
            }
            else if (o instanceof EncryptedKey) {
                key = resolveEncryptedKey((EncryptedKey)o, encMeth, key);
            }
        }
        return key;
    }

    /**
     * Resolves a key name further. Here the key is returned as it is.
     *
     * @param keyName the key name
     * @param encMeth the encryption method that the key is for
     * @param key the key found so far, or <code>null</code>
     * @return the key
     * @throws KeyInfoResolvingException if resolving fails
     */
    protected Key resolveKeyName(KeyName keyName, EncryptionMethod encMeth, Key key)
        throws KeyInfoResolvingException
    {
        return key;
    }

    /**
     * Unwraps the key that an <code>EncryptedKey</code> holds, if no key is
     * found yet. Its own <code>KeyInfo</code> is resolved by this resolver.
     *
     * @param encKey the encrypted key
     * @param encMeth the encryption method of the data that the key is for
     * @param key the key found so far, or <code>null</code>
     * @return the key found so far if there is one, else the unwrapped key,
     *   or <code>null</code> if its own <code>KeyInfo</code> gives no key
     * @throws KeyInfoResolvingException if resolving or unwrapping fails
     */
    protected Key resolveEncryptedKey(EncryptedKey encKey, EncryptionMethod encMeth, Key key)
        throws KeyInfoResolvingException
    {
        KeyInfo ki = encKey.getKeyInfo();
        Key kek = (key != null || ki == null) ? null : resolve(ki, encKey.getEncryptionMethod());
        if (kek != null) {
            DecryptionContext dc = new DecryptionContext();
            dc.setAlgorithmFactory(fAlgorithmFactory);
            dc.setKey(kek);
            dc.setEncryptedType(encKey, null, null, null);
            dc.setEncryptionMethod(encMeth);
            try {
                dc.decrypt();
            }
            catch (KeyInfoResolvingException e) {
                throw e;
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw failure(e);
            }
            key = (Key)dc.getData();
        }
        return key;
    }

    /** Returns a resolving exception caused by the exception. */
    private static KeyInfoResolvingException failure(Exception cause)
    {
        KeyInfoResolvingException e = new KeyInfoResolvingException(cause.toString());
        e.initCause(cause);
        return e;
    }

} // class KeyInfoResolverBase
