/*
 * Exercises signing end to end through a host fixture. It covers the main dialog's list of loaded
 * keys, loading more keys from PKCS#12 files and removing keys. It also signs text, Base64 binary
 * data, XML and multitext requests. Every answer is checked independently against the certificate
 * from TestKeys, using BouncyCastle CMS verification or JDK XML signature validation. The helpers
 * at the end find the main dialog and its key buttons and verify a CMS answer, returning its
 * attached content.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class SigningTest {

    @Test
    void chooserOfLoadedKeysSignsWithTheClickedKeyLoadsMoreAndRemovesKeys() throws Exception {
        // One fixture serves all four requests, so keys loaded by earlier requests are still
        // listed for later ones; the steps depend on running in this order.
        File dir = Files.createTempDirectory("keys").toFile();
        TestKeys alice = TestKeys.create(new File(dir, "alice.p12"), "secret", "Alice");
        // Two keys in one file under one password, so loading this file offers a choice between
        // them.
        TestKeys pair = TestKeys.create(new File(dir, "pair.p12"), "pair-pass", "Bob", "Carol");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            // no key loaded yet: the first request loads Alice's
            CompletableFuture<JSONObject> answer = fixture.send(text("one"));
            Dialogs.chooseFile(alice.file);
            Dialogs.enterPassword("secret");
            assertSignedText(HostFixture.await(answer), "one", alice.certificate("Alice"));

            // the loaded key has a button; clicking it asks its password and signs with it
            answer = fixture.send(text("two"));
            JDialog main = mainDialog();
            List<AbstractButton> keys = keyButtons(main);
            assertEquals(1, keys.size());
            // The expected label follows from TestKeys with n = 0: OU BIN99014000000 + "0" gives
            // BIN990140000000, and SERIALNUMBER IIN80010130000 + "0" gives IIN800101300000.
            assertTrue(keys.get(0).getText().contains("Alice(BIN990140000000 : IIN800101300000)"), keys.get(0).getText());
            String tooltip = keys.get(0).getToolTipText();
            // The serial is matched in the lowercase hex that BigInteger.toString(16) gives.
            assertTrue(tooltip.contains("Alice") && tooltip.contains("Test Org")
                    && tooltip.contains(alice.certificate("Alice").getSerialNumber().toString(16)), tooltip);
            Dialogs.clickLater(keys.get(0));
            Dialogs.enterPassword("secret");
            assertSignedText(HostFixture.await(answer), "two", alice.certificate("Alice"));

            // PKCS12 loads another file; of its two keys the picked one signs: the first offered,
            // as loading makes the last one current
            answer = fixture.send(text("three"));
            // The button is matched against the localized text for "PKCS12", not against the
            // literal string.
            Dialogs.clickLater(Dialogs.button(mainDialog(), b -> Dialogs.text("PKCS12").equals(b.getText())));
            Dialogs.chooseFile(pair.file);
            Dialogs.enterPassword("pair-pass");
            JDialog select = (JDialog) Dialogs.waitTitled(Dialogs.text("dialog.choose_container.title"));
            List<AbstractButton> offered = Dialogs.all(select, AbstractButton.class).stream()
                    .filter(b -> b.getText().contains("Bob") || b.getText().contains("Carol")).collect(Collectors.toList());
            assertEquals(2, offered.size());
            // The test does not fix which of the two keys is offered first, so picked and other
            // are derived from the first button rather than hardcoded.
            String picked = offered.get(0).getText().contains("Bob") ? "Bob" : "Carol";
            String other = picked.equals("Bob") ? "Carol" : "Bob";
            Dialogs.click(select, picked);
            assertSignedText(HostFixture.await(answer), "three", pair.certificate(picked));

            // a right click removes the picked key from the list; the other one still signs
            answer = fixture.send(text("four"));
            main = mainDialog();
            // Three keys are listed: Alice's plus Bob's and Carol's from the pair file.
            assertEquals(3, keyButtons(main).size());
            // The "(" after the name limits the match to the key button, whose label is the name
            // followed by "(BIN".
            Dialogs.clickPopupItem(Dialogs.button(main, b -> b.getText().contains(picked + "(")),
                    Dialogs.text("popupmenu.delete_certificate"));
            keys = keyButtons(main);
            assertEquals(2, keys.size());
            assertTrue(keys.stream().noneMatch(b -> b.getText().contains(picked)));
            Dialogs.clickLater(Dialogs.button(main, b -> b.getText().contains(other + "(")));
            // The remaining key comes from the same file, so its password is the pair file's
            // password.
            Dialogs.enterPassword("pair-pass");
            assertSignedText(HostFixture.await(answer), "four", pair.certificate(other));
        }
    }

    @Test
    void signsBase64DataAsBytesAndHashesTheBase64Text() throws Exception {
        TestKeys keys = TestKeys.create(new File(Files.createTempDirectory("keys").toFile(), "k.p12"), "secret", "Alice");
        // The bytes 0xfe and 0xff never occur in valid UTF-8, so comparing the content byte for
        // byte shows the data was Base64-decoded and signed as bytes, not as text.
        byte[] bytes = {0, 1, 2, (byte) 0xfe, (byte) 0xff, 'x'};
        String base64 = Base64.getEncoder().encodeToString(bytes);
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            JSONObject result = fixture.signWithNewKey(new JSONObject().put("type", "binary").put("source", "local")
                    .put("data", base64).put("need_hash", true), keys);
            assertArrayEquals(bytes, content(verified(result.getString("result"), keys.certificate("Alice"))));
            JSONObject hash = result.getJSONObject("hash");
            // The expected digests are taken over the UTF-8 bytes of the Base64 string, not the
            // decoded bytes; Hex.toHexString gives lowercase hex to compare with the answer's MD5
            // and SHA256 values.
            byte[] text = base64.getBytes(StandardCharsets.UTF_8);
            assertEquals(Hex.toHexString(MessageDigest.getInstance("MD5").digest(text)), hash.getString("MD5"));
            assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text)), hash.getString("SHA256"));
        }
    }

    @Test
    void signsXmlWithEnvelopedSignature() throws Exception {
        TestKeys keys = TestKeys.create(new File(Files.createTempDirectory("keys").toFile(), "k.p12"), "secret", "Alice");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            JSONObject result = fixture.signWithNewKey(new JSONObject().put("type", "xml").put("source", "local")
                    .put("data", "<doc><item>значение</item></doc>"), keys);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed both for getElementsByTagNameNS and for unmarshalling
            // the DOM signature.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(result.getString("result"))));
            assertEquals("значение", doc.getElementsByTagName("item").item(0).getTextContent());
            Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            // An enveloped signature sits inside the signed document, here as a direct child of
            // the root element.
            assertEquals(doc.getDocumentElement(), signature.getParentNode());
            // Validation uses Alice's public key directly, not any key information carried in the
            // signature.
            DOMValidateContext context = new DOMValidateContext(keys.certificate("Alice").getPublicKey(), signature);
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            assertTrue(xmlSignature.validate(context));
            Reference reference = (Reference) xmlSignature.getSignedInfo().getReferences().get(0);
            // The URI "" references the whole document, and the ENVELOPED transform removes the
            // Signature element itself from what is digested.
            assertEquals("", reference.getURI());
            assertEquals(Transform.ENVELOPED, ((Transform) reference.getTransforms().get(0)).getAlgorithm());
        }
    }

    @Test
    void signsEachTextOfMultitextWithTimestamp() throws Exception {
        TestKeys keys = TestKeys.create(new File(Files.createTempDirectory("keys").toFile(), "k.p12"), "secret", "Alice");
        // The Cyrillic value checks the UTF-8 decoding of each item separately.
        JSONObject texts = new JSONObject().put("first", "один").put("second", "two");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            JSONObject items = fixture.signWithNewKey(new JSONObject().put("type", "multitext").put("data", texts), keys)
                    .getJSONObject("result").getJSONObject("items");
            // Equal key sets mean no text was dropped or added; each item is then verified as its
            // own CMS.
            assertEquals(texts.keySet(), items.keySet());
            for (String key : texts.keySet()) {
                CMSSignedData cms = verified(items.getString(key), keys.certificate("Alice"));
                assertEquals(texts.getString(key), new String(content(cms), StandardCharsets.UTF_8));
                assertNotNull(cms.getSignerInfos().getSigners().iterator().next().getUnsignedAttributes()
                        .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            }
        }
    }

    private static JSONObject text(String data) {
        return new JSONObject().put("type", "text").put("data", data);
    }

    private static JDialog mainDialog() throws Exception {
        // The main dialog is found by its localized title and is looked up afresh each time it is
        // needed.
        return (JDialog) Dialogs.waitTitled(Dialogs.text("form.main_dialog.title"));
    }

    private static List<AbstractButton> keyButtons(JDialog main) {
        // Key buttons are told apart from other buttons, such as PKCS12, by "(BIN" in their label;
        // buttons with null text are skipped.
        return Dialogs.all(main, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().contains("(BIN")).collect(Collectors.toList());
    }

    private static void assertSignedText(JSONObject answer, String text, X509Certificate certificate) throws Exception {
        // "NONE" marks success. The whole answer is passed as the failure message so that an error
        // shows its details.
        assertEquals("NONE", answer.getString("errorCode"), answer.toString());
        assertEquals(text, new String(content(verified(answer.getString("result"), certificate)), StandardCharsets.UTF_8));
    }

    /** The CMS, after checking that its one signer verifies with the certificate. */
    private static CMSSignedData verified(String base64, X509Certificate certificate) throws Exception {
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(base64));
        // The first signer is taken before the count is checked, and the assertion that follows
        // requires it to be the only signer.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertEquals(1, cms.getSignerInfos().size());
        // TestKeys gives each key in a store a different serial (creation time plus index), so
        // this check tells Bob's signature from Carol's.
        assertEquals(certificate.getSerialNumber(), signer.getSID().getSerialNumber());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        return cms;
    }

    private static byte[] content(CMSSignedData cms) {
        // Works only when the data is attached: for a detached signature getSignedContent is null
        // and this throws.
        return (byte[]) cms.getSignedContent().getContent();
    }
}
