package com.ibm.xml.enc;

import com.ibm.xml.enc.type.EncryptionMethod;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the secret keys of an encryption algorithm from key material, such
 * as an unwrapped key.
 */
public abstract class KeyGenerationEngine
{
    private String fAlgorithm;
    private int fKeyLength;

    KeyGenerationEngine(String algorithm, int keyLength)
    {
        fAlgorithm = algorithm;
        fKeyLength = keyLength;
    }

    /**
     * Returns the length of the algorithm's keys.
     *
     * @param wrappedKeyAlgorithm the type of the encrypted key, or
     *   <code>null</code>; the algorithm alone fixes the length
     * @return the key length in bytes
     */
    public int getKeyLength(String wrappedKeyAlgorithm)
    {
        return fKeyLength;
    }

    /**
     * Makes a key of the algorithm from key material.
     *
     * @param material the key material
     * @param wrappedKeyAlgorithm the type of the encrypted key, or
     *   <code>null</code>; the algorithm alone fixes the key
     * @return the key
     * @throws InvalidKeyException if the material is not of the key length
     */
    public Key generateKey(byte[] material, String wrappedKeyAlgorithm)
        throws InvalidKeyException
    {
        if (material.length != fKeyLength) {
            throw new InvalidKeyException("Wrong length: " + material.length);
        }
        return new SecretKeySpec(material, fAlgorithm);
    }

    /** Keys of triple DES. */
    static class TripleDES
        extends KeyGenerationEngine
    {
        TripleDES(EncryptionMethod encMeth, String provider)
        {
            super("DESede", 24);
        }
    }

    /** Keys of AES-128. */
    static class AES128
        extends KeyGenerationEngine
    {
        AES128(EncryptionMethod encMeth, String provider)
        {
            super("AES", 16);
        }
    }

    /** Keys of AES-192. */
    static class AES192
        extends KeyGenerationEngine
    {
        AES192(EncryptionMethod encMeth, String provider)
        {
            super("AES", 24);
        }
    }

    /** Keys of AES-256. */
    static class AES256
        extends KeyGenerationEngine
    {
        AES256(EncryptionMethod encMeth, String provider)
        {
            super("AES", 32);
        }
    }

} // class KeyGenerationEngine
