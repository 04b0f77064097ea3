package com.ibm.xml.dsig.transform;

import static org.junit.Assert.*;

import com.ibm.util.Base64;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.EncryptionEngine;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.type.EncryptionMethod;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DecryptionTransformerTest {

    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String AES = XENC + "aes128-cbc";
    static final String D02 = "http://www.w3.org/2002/07/decrypt#";
    static final String D01 = "http://www.w3.org/2001/04/decrypt#";
    static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    static final char[] PW = "pw".toCharArray();

    final AlgorithmFactoryExtn f = new AlgorithmFactoryExtn();

    @Before
    public void setKeyStore() throws Exception {
        // the key store holds the test's key under the name "k"; other names resolve to nothing
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("k", new KeyStore.SecretKeyEntry(KEY), new KeyStore.PasswordProtection(PW));
        KeyInfoResolverBase r = new KeyInfoResolverBase();
        r.setKeyStore(ks, PW);
        f.setKeyInfoResolver(r);
    }

    Document parse(String xml) throws Exception {
        return f.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** An EncryptedData of the plain text under AES-128 with the key of that name. */
    String enc(String id, String type, String keyName, String plain) throws Exception {
        EncryptionEngine e = f.getEncryptionEngine(new EncryptionMethod(parse("<EncryptionMethod xmlns='"
            + XENC + "' Algorithm='" + AES + "'/>").getDocumentElement()));
        e.init(EncryptionEngine.ENCRYPT_MODE, KEY, null);
        return "<EncryptedData xmlns='" + XENC + "' Id='" + id + "'"
            + (type == null ? "" : " Type='" + XENC + type + "'") + "><EncryptionMethod Algorithm='" + AES
            + "'/><ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:KeyName>" + keyName
            + "</ds:KeyName></ds:KeyInfo><CipherData><CipherValue>"
            + Base64.toString(e.doFinal(plain.getBytes(StandardCharsets.UTF_8)))
            + "</CipherValue></CipherData></EncryptedData>";
    }

    static String except(String ns, String id) {
        return "<x:Except xmlns:x='" + ns + "' URI='#" + id + "'/>";
    }

    /** Applies the transform of the URI, got from the factory, with those parameters. */
    Object apply(String uri, Object data, String params) throws Exception {
        Element t = parse("<ds:Transform xmlns:ds='http://www.w3.org/2000/09/xmldsig#' Algorithm='"
            + uri + "'>" + params + "</ds:Transform>").getDocumentElement();
        return f.getTransform(uri).transform(data, t);
    }

    /**
     * XML mode on a DOM document and the draft on octets: e1 is decrypted in
     * place, the excepted e2 kept; an Except of the other namespace is no
     * parameter; the input document is left as it was.
     */
    @Test
    public void xmlModes() throws Exception {
        String[][] modes = {{D02 + "XML", D02, D01}, {D01, D01, D02}};
        for (String[] m : modes) {
            String xml = "<root xmlns:p='urn:p'><a>" + enc("e1", "Element", "k", "<p:x>1</p:x>")
                + "</a>" + enc("e2", "Content", "k", "t<b/>") + "</root>";
            Object data = D02.equals(m[1]) ? parse(xml) : xml.getBytes(StandardCharsets.UTF_8);
            Document out = (Document)apply(m[0], data, except(m[1], "e2") + except(m[2], "e1"));
            Element a = (Element)out.getDocumentElement().getFirstChild();
            Element x = (Element)a.getFirstChild();
            assertEquals("urn:p", x.getNamespaceURI());
            assertEquals("1", x.getTextContent());
            assertNull(x.getNextSibling());
            Element e2 = (Element)a.getNextSibling();
            assertEquals(XENC, e2.getNamespaceURI());
            assertEquals("e2", e2.getAttribute("Id"));
            if (data instanceof Document) {
                assertEquals("EncryptedData", ((Document)data).getDocumentElement()
                    .getFirstChild().getFirstChild().getLocalName());
            }
        }
    }

    /** Binary mode gives the octets of the one EncryptedData not excepted. */
    @Test
    public void binaryMode() throws Exception {
        Document doc = parse("<root>" + enc("e1", "Element", "k", "<x/>")
            + enc("e2", null, "k", "binary \u00e9") + "</root>");
        byte[] out = (byte[])apply(D02 + "Binary", doc, except(D02, "e1"));
        assertEquals("binary \u00e9", new String(out, StandardCharsets.UTF_8));
        // nothing excepted leaves two to decrypt
        assertThrows(XSignatureException.class, () -> apply(D02 + "Binary", doc, ""));
    }

    /** A key that cannot be resolved ends in an exception, not in encrypted output. */
    @Test
    public void unresolvedKeyFails() throws Exception {
        Document doc = parse("<root>" + enc("e1", "Element", "k", "<x/>")
            + enc("e2", "Element", "other", "<y/>") + "</root>");
        assertThrows(XSignatureException.class, () -> apply(D02 + "XML", doc, ""));
    }
}
