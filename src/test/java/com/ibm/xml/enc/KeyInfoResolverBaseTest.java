package com.ibm.xml.enc;

import static org.junit.Assert.*;

import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.xni.XNIKeyInfoResolver;

import java.io.StringReader;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;

import javax.crypto.SecretKey;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.junit.Test;
import org.w3c.dom.Element;

public class KeyInfoResolverBaseTest {

    static final String DS_KEYINFO = "<ds:KeyInfo xmlns:ds='" + DecryptionContextTest.DS + "'>";
    static final char[] PW = "pw".toCharArray();

    final DecryptionContextTest t = new DecryptionContextTest();
    final Key kek = DecryptionContextTest.key("000102030405060708090A0B0C0D0E0F", "AES");
    final Key data = DecryptionContextTest.key("00112233445566778899AABBCCDDEEFF", "AES");

    /** Sets on the resolver a key store that holds the key-encryption key under "kek". */
    <R extends KeyInfoResolverBase> R withStore(R r, char[] pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("kek", new KeyStore.SecretKeyEntry((SecretKey)kek),
            new KeyStore.PasswordProtection(PW));
        r.setKeyStore(ks, pw);
        return r;
    }

    /** An EncryptedKey of the data key wrapped with the key named in its KeyInfo. */
    String encKey(String kekName, String carried) throws Exception {
        byte[] wrapped = t.engine("kw-aes128", EncryptionEngine.WRAP_MODE, kek, null).wrap(data);
        return t.encrypted("EncryptedKey", null, "kw-aes128", wrapped).replace("<CipherData>",
            DS_KEYINFO + "<ds:KeyName>" + kekName + "</ds:KeyName></ds:KeyInfo><CipherData>")
            .replace("</CipherData>", "</CipherData><CarriedKeyName>" + carried + "</CarriedKeyName>");
    }

    /** An EncryptedData of "secret" with the key information, if any. */
    String encData(String keyInfo) throws Exception {
        byte[] cipher = t.engine("aes128-cbc", EncryptionEngine.ENCRYPT_MODE, data, null)
            .doFinal("secret".getBytes());
        String ed = t.encrypted("EncryptedData", null, "aes128-cbc", cipher);
        return keyInfo == null ? ed.replace("<EncryptedData ", "<EncryptedData Id='ed' ")
            : ed.replace("<CipherData>", DS_KEYINFO + keyInfo + "</ds:KeyInfo><CipherData>");
    }

    String decrypt(Element ed, KeyInfoResolver r, EncryptedKeyRetriever retriever) throws Exception {
        DecryptionContext c = t.context(ed, null);
        c.setKeyInfoResolver(r);
        c.setEncryptedKeyRetriever(retriever);
        c.decrypt();
        return DecryptionContextTest.read(c.getData());
    }

    /** Job 3: an EncryptedKey in KeyInfo, one found by a retriever, and the failures. */
    @Test
    public void resolvesEncryptedKeyByKeyName() throws Exception {
        KeyInfoResolverBase r = withStore(new KeyInfoResolverBase(), PW);
        Element nested = t.parse(encData(encKey("kek", "K"))).getDocumentElement();
        assertEquals("secret", decrypt(nested, r, null));
        // an EncryptedKey whose own KeyInfo gives no key is passed over for the next
        Element second = t.parse(encData(encKey("other", "K") + encKey("kek", "K"))).getDocumentElement();
        assertEquals("secret", decrypt(second, r, null));

        Element ek = t.parse(encKey("kek", "K")).getDocumentElement();
        Element ed = t.parse(encData(null)).getDocumentElement();
        assertEquals("secret", decrypt(ed, r, id -> id.equals("ed")
            ? Collections.singletonList(new EncryptedKey(ek)) : Collections.emptyList()));

        Element unknown = t.parse(encData(encKey("other", "K"))).getDocumentElement();
        NullPointerException npe = assertThrows(NullPointerException.class,
            () -> decrypt(unknown, r, null));
        assertEquals("Key not specified or obtained", npe.getMessage());

        KeyInfoResolverBase wrongPw = withStore(new KeyInfoResolverBase(), "no".toCharArray());
        assertThrows(KeyInfoResolvingException.class, () -> decrypt(nested, wrongPw, null));
    }

    /** Job 2: the XNI stage indexes EncryptedKeys by CarriedKeyName for a KeyName to find. */
    @Test
    public void xniResolverFindsCarriedKeyName() throws Exception {
        XNIKeyInfoResolver r = withStore(new XNIKeyInfoResolver(), PW);
        XML11Configuration c = new XML11Configuration() {{ addComponent(r); }};
        c.setFeature("http://xml.org/sax/features/namespaces", true);
        c.setDocumentHandler(r);
        // the first EncryptedKey carrying K is wrapped under a key that is not in the store
        String xml = "<r>" + encKey("other", "K") + encKey("kek", "K")
            + encData("<ds:KeyName>K</ds:KeyName>") + "</r>";
        c.parse(new XMLInputSource(null, null, null, new StringReader(xml), null));
        Element ed = (Element)t.parse(xml).getDocumentElement().getLastChild();
        assertEquals("secret", decrypt(ed, r, null));
    }
}
