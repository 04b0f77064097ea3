package com.ibm.xml.enc;

import com.ibm.xml.dsig.SignatureContext;

/**
 * The signature context with which a decryption context dereferences a
 * <code>CipherReference</code>: its URI and transforms are those of an
 * XML Signature reference.
 */
class SignatureContextExtn
    extends SignatureContext
{
} // class SignatureContextExtn
