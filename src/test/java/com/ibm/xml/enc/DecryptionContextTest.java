/*
 * Encrypts plaintext with the factory's own engines, wraps the ciphertext in EncryptedData or
 * EncryptedKey XML, then decrypts it through a DecryptionContext and compares the result. The
 * helpers chain together: method builds an EncryptionMethod, engine parses and initializes it,
 * encrypted embeds the ciphertext, and context configures the factory, the encrypted element and
 * the key before any decrypt call. The tests cover replacement into the DOM, key unwrapping,
 * CipherReference dereferencing, the factory's other engines, and error reporting.
 */
package com.ibm.xml.enc;

import static org.junit.Assert.*;

import com.ibm.util.Base64;
import com.ibm.util.Hex;
import com.ibm.xml.dsig.XSignatureException;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DecryptionContextTest {

    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The OAEPparams value has to match the label used with javax.crypto in unwrapsKeys, or that
     * unwrap fails.
     */
    static final String OAEP = "<ds:DigestMethod xmlns:ds='" + DS + "' Algorithm='" + DS
        + "sha1'/><OAEPparams>bGFiZWw=</OAEPparams>";

    final AlgorithmFactoryExtn f = new AlgorithmFactoryExtn();

    Document parse(String xml) throws Exception {
        return f.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static Key key(String hex, String alg) {
        return new SecretKeySpec(Hex.toByteArray(hex), alg);
    }

    String method(String alg) {
        // No namespace is declared here, because the element inherits XENC from the element that
        // encrypted() wraps around it.
        return "<EncryptionMethod Algorithm='" + XENC + alg + "'>"
            + (alg.startsWith("rsa-oaep") ? OAEP : "") + "</EncryptionMethod>";
    }

    EncryptionEngine engine(String alg, int mode, Key key, Object params) throws Exception {
        // A standalone EncryptionMethod needs the XENC default namespace injected, or it would
        // parse with no namespace.
        Element em = parse(method(alg).replace("<EncryptionMethod ",
            "<EncryptionMethod xmlns='" + XENC + "' ")).getDocumentElement();
        EncryptionEngine e = f.getEncryptionEngine(new EncryptionMethod(em));
        e.init(mode, key, params);
        return e;
    }

    /** An EncryptedData or EncryptedKey of the type with a CipherValue. */
    String encrypted(String name, String type, String alg, byte[] cipher) {
        // A null type omits the Type attribute. The xmlns on the outer element also places
        // EncryptionMethod, CipherData and CipherValue in XENC.
        return "<" + name + " xmlns='" + XENC + "'" + (type == null ? "" : " Type='" + XENC + type + "'")
            + ">" + method(alg) + "<CipherData><CipherValue>" + Base64.toString(cipher)
            + "</CipherValue></CipherData></" + name + ">";
    }

    DecryptionContext context(Element et, Key key) {
        DecryptionContext c = new DecryptionContext();
        c.setAlgorithmFactory(f);
        c.setEncryptedType(et, null, null, null);
        c.setKey(key);
        return c;
    }

    static String read(Object data) throws IOException {
        // getData gives an InputStream here, so decryption errors can first appear while this
        // reads it; errors() relies on that.
        return new String(Util.getBytes((InputStream)data), StandardCharsets.UTF_8);
    }

    /** Job 1: Element type with AES-128, then Content type parsed from a stream, triple DES. */
    @Test
    public void decryptsElementAndContent() throws Exception {
        Key aes = key("000102030405060708090A0B0C0D0E0F", "AES");
        String plain = "<p:card><num>42</num></p:card>";
        byte[] cipher = engine("aes128-cbc", EncryptionEngine.ENCRYPT_MODE, aes, null)
            .doFinal(plain.getBytes(StandardCharsets.UTF_8));
        Document doc = parse("<root xmlns:p='urn:p'>" + encrypted("EncryptedData", "Element",
            "aes128-cbc", cipher) + "</root>");
        DecryptionContext c = context((Element)doc.getDocumentElement().getFirstChild(), aes);
        c.decrypt();
        assertEquals(plain, read(c.getData()));
        assertEquals(XENC + "Element", c.getType());

        // Decrypt runs again before replace. The result is parsed against root's declarations, so
        // p:card resolves to urn:p while its unprefixed child has no namespace.
        c.decrypt();
        c.replace();
        Element card = (Element)doc.getDocumentElement().getFirstChild();
        assertEquals("urn:p", card.getNamespaceURI());
        assertEquals("card", card.getLocalName());
        assertNull(card.getFirstChild().getNamespaceURI());
        assertNull(card.getNextSibling());

        // an EncryptedData that is the document element
        doc = parse(encrypted("EncryptedData", "Element", "aes128-cbc", engine("aes128-cbc",
            EncryptionEngine.ENCRYPT_MODE, aes, null).doFinal("<card/>".getBytes())));
        // Replacing an EncryptedData that is the document element installs the decrypted element
        // as the new document element.
        c = context(doc.getDocumentElement(), aes);
        c.decrypt();
        c.replace();
        assertEquals("card", doc.getDocumentElement().getNodeName());

        Key des = key("0123456789ABCDEFFEDCBA987654321089ABCDEF01234567", "DESede");
        cipher = engine("tripledes-cbc", EncryptionEngine.ENCRYPT_MODE, des, null)
            .doFinal("a &amp; <b>b</b>".getBytes(StandardCharsets.UTF_8));
        c = new DecryptionContext();
        c.setAlgorithmFactory(f);
        // The encrypted type can also come from a stream. For Content type, the node list holds
        // the text "a & " with the entity resolved, followed by element b.
        c.setEncryptedType(new ByteArrayInputStream(encrypted("EncryptedData", "Content",
            "tripledes-cbc", cipher).getBytes(StandardCharsets.UTF_8)), null, null, null);
        c.setKey(des);
        c.decrypt();
        NodeList nl = c.getDataAsNodeList();
        assertEquals(2, nl.getLength());
        assertEquals("a & ", nl.item(0).getNodeValue());
        assertEquals("b", nl.item(1).getNodeName());
    }

    /** Unwraps an EncryptedKey for AES-128-CBC data through a DecryptionContext. */
    Key unwrap(String alg, byte[] wrapped, Key key) throws Exception {
        // setEncryptionMethod states the algorithm the unwrapped key is for, and getData then
        // returns a Key rather than a stream.
        DecryptionContext c = context(parse(encrypted("EncryptedKey", null, alg, wrapped))
            .getDocumentElement(), key);
        c.setEncryptionMethod(parse("<EncryptionMethod xmlns='" + XENC + "' Algorithm='" + XENC
            + "aes128-cbc'/>").getDocumentElement());
        c.decrypt();
        return (Key)c.getData();
    }

    /** Job 2: every key wrap and key transport algorithm; kw-aes128 gives RFC 3394's vector. */
    @Test
    public void unwrapsKeys() throws Exception {
        Key kek = key("000102030405060708090A0B0C0D0E0F", "AES");
        Key data = key("00112233445566778899AABBCCDDEEFF", "AES");
        assertEquals("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5", Hex.toString(
            engine("kw-aes128", EncryptionEngine.WRAP_MODE, kek, null).wrap(data)));

        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Key aes192 = key("000102030405060708090A0B0C0D0E0F1011121314151617", "AES");
        Key aes256 = key("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F", "AES");
        Key des = key("0123456789ABCDEFFEDCBA987654321089ABCDEF01234567", "DESede");
        // Each row holds the algorithm, the wrapping key and the unwrapping key. Symmetric rows
        // use one key for both; the RSA rows wrap with the public key and unwrap with the private
        // key.
        Object[][] cases = {{"kw-aes128", kek, kek}, {"kw-aes192", aes192, aes192},
            {"kw-aes256", aes256, aes256}, {"kw-tripledes", des, des},
            {"rsa-1_5", rsa.getPublic(), rsa.getPrivate()},
            {"rsa-oaep-mgf1p", rsa.getPublic(), rsa.getPrivate()}};
        byte[] cipher = engine("aes128-cbc", EncryptionEngine.ENCRYPT_MODE, data, null)
            .doFinal("secret".getBytes(StandardCharsets.UTF_8));
        Element ed = parse(encrypted("EncryptedData", null, "aes128-cbc", cipher)).getDocumentElement();
        for (Object[] t : cases) {
            String alg = (String)t[0];
            byte[] wrapped = engine(alg, EncryptionEngine.WRAP_MODE, (Key)t[1], null).wrap(data);
            Key k = unwrap(alg, wrapped, (Key)t[2]);
            assertArrayEquals(alg, data.getEncoded(), k.getEncoded());
            // The unwrapped key must decrypt the same EncryptedData, not just match byte for byte.
            DecryptionContext c = context(ed, k);
            c.decrypt();
            assertEquals(alg, "secret", read(c.getData()));
        }

        // the OAEPparams label is applied: a key wrapped with it by javax.crypto unwraps
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-1 with MGF1 over SHA-1 matches rsa-oaep-mgf1p and the sha1 DigestMethod in OAEP.
        oaep.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), new OAEPParameterSpec("SHA-1", "MGF1",
            MGF1ParameterSpec.SHA1, new PSource.PSpecified("label".getBytes())));
        Key k = unwrap("rsa-oaep-mgf1p", oaep.doFinal(data.getEncoded()), rsa.getPrivate());
        assertArrayEquals(data.getEncoded(), k.getEncoded());
    }

    /** Job 3: a CipherReference to a same-document element of base64 text. */
    @Test
    public void dereferencesCipherReference() throws Exception {
        Key aes = key("000102030405060708090A0B0C0D0E0F", "AES");
        byte[] cipher = engine("aes128-cbc", EncryptionEngine.ENCRYPT_MODE, aes, null)
            .doFinal("referenced".getBytes(StandardCharsets.UTF_8));
        // The base64 transform turns the referenced element's text back into ciphertext. The
        // newlines around the text in v show that surrounding whitespace is accepted.
        String ref = "<CipherReference URI='#cv'><Transforms><ds:Transform xmlns:ds='" + DS
            + "' Algorithm='" + DS + "base64'/></Transforms></CipherReference>";
        String ed = encrypted("EncryptedData", "Content", "aes128-cbc", cipher)
            .replaceAll("<CipherValue>.*</CipherValue>", ref);
        Document doc = parse("<root>" + ed + "<v Id='cv'>\n" + Base64.toString(cipher) + "\n</v></root>");
        Element et = (Element)doc.getDocumentElement().getFirstChild();
        Element cr = (Element)et.getElementsByTagNameNS(XENC, "CipherReference").item(0);
        DecryptionContext c = context(et, aes);
        c.decrypt();
        assertEquals("referenced", read(c.getData()));

        // an ID that only the IDResolver knows
        cr.setAttribute("URI", "#x");
        c = context(et, aes);
        assertThrows(XSignatureException.class, c::decrypt);
        c.setIdResolver((d, id) -> id.equals("x") ? (Element)d.getDocumentElement().getLastChild() : null);
        c.decrypt();
        assertEquals("referenced", read(c.getData()));
    }

    /** Job 4: the factory's encryption, encoding, serialization engines and digests. */
    @Test
    public void factoryEngines() throws Exception {
        Key aes = key("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F", "AES");
        EncryptionEngine e = engine("aes256-cbc", EncryptionEngine.ENCRYPT_MODE, aes, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks of 10 and 26 bytes are not block aligned, so the engine must carry partial blocks
        // between update calls; the concatenated output decrypts as one ciphertext.
        out.write(e.update("0123456789".getBytes()));
        out.write(e.update("abcdefghijklmnopqrstuvwxyz".getBytes()));
        out.write(e.doFinal());
        DecryptionContext c = context(parse(encrypted("EncryptedData", null, "aes256-cbc",
            out.toByteArray())).getDocumentElement(), aes);
        c.decrypt();
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyz", read(c.getData()));

        // The byte values 0, -1, 127 and -128 cover the signed boundaries for the encode and
        // decode round trip.
        byte[] bytes = {0, 1, -1, 127, -128};
        for (String uri : new String[] {DS + "base64", "http://www.research.example/xmlenc#hex"}) {
            EncodingEngine ee = f.getEncodingEngine(uri);
            assertArrayEquals(uri, bytes, ee.decode(ee.encode(bytes)));
        }

        Element el = parse("<a xmlns:p='urn:p'>a<!--c-->&amp;<p:b x='1'>t</p:b><?pi x?></a>")
            .getDocumentElement();
        // Element type serializes the element itself with its namespace declaration. Content type
        // serializes only the children, and comments, entity references and processing
        // instructions survive in both.
        String[][] types = {{"Element", "<a xmlns:p=\"urn:p\">a<!--c-->&amp;<p:b x=\"1\">t</p:b><?pi x?></a>"},
            {"Content", "a<!--c-->&amp;<p:b x=\"1\">t</p:b><?pi x?>"}};
        for (String[] t : types) {
            DOMSerializationEngine se = f.getDOMSerializationEngine(XENC + t[0]);
            assertEquals(XENC + t[0], se.getType());
            out.reset();
            se.serialize(el, out);
            assertEquals(t[1], out.toString("UTF-8"));
        }

        // Each algorithm URI pairs with the JCA digest name whose output it must match.
        String[][] digests = {{DS + "sha1", "SHA-1"}, {XENC + "sha256", "SHA-256"},
            {XENC + "sha512", "SHA-512"}};
        for (String[] d : digests) {
            assertArrayEquals(d[0], MessageDigest.getInstance(d[1]).digest(bytes),
                f.getDigestMethod(d[0]).digest(bytes));
        }
    }

    /** Wrong keys, an unknown algorithm and a missing CipherData. */
    @Test
    public void errors() throws Exception {
        Key aes = key("000102030405060708090A0B0C0D0E0F", "AES");
        Key wrong = key("0F0E0D0C0B0A09080706050403020100", "AES");
        byte[] cipher = engine("aes128-cbc", EncryptionEngine.ENCRYPT_MODE, aes,
            new IvParameterSpec(new byte[16])).doFinal("plain text".getBytes());
        DecryptionContext c = context(parse(encrypted("EncryptedData", null, "aes128-cbc", cipher))
            .getDocumentElement(), wrong);
        // Decrypting with the wrong key succeeds at first. The bad padding only surfaces when the
        // stream is read, as an IOException whose cause is BadPaddingException.
        c.decrypt();
        Object data = c.getData();
        IOException io = assertThrows(IOException.class, () -> read(data));
        assertTrue(io.getCause() instanceof BadPaddingException);

        byte[] wrapped = engine("kw-aes128", EncryptionEngine.WRAP_MODE, aes, null).wrap(aes);
        // The AES key wrap integrity check rejects the wrong key encryption key, and the unwrap
        // reports this as a BadPaddingException.
        assertThrows(BadPaddingException.class, () -> unwrap("kw-aes128", wrapped, wrong));

        c = context(parse(encrypted("EncryptedData", null, "aes128-cbc", cipher)
            .replace("aes128-cbc", "unknown")).getDocumentElement(), aes);
        assertThrows(NoSuchAlgorithmException.class, c::decrypt);

        c = context(parse(encrypted("EncryptedData", null, "aes128-cbc", cipher)
            .replaceAll("<CipherData>.*</CipherData>", "")).getDocumentElement(), aes);
        assertThrows(StructureException.class, c::decrypt);
    }
}
