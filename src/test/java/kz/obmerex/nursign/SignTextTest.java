/*
 * Sends one text signing request through a started host fixture, with a PKCS#12 key file made for
 * the test, and checks the Base64 CMS answer on its own: the text is attached as UTF-8, the first
 * signer verifies against Alice's certificate and names its serial number, and a signature
 * timestamp is present.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignTextTest {

    @Test
    void signsTextWithKeyFromChosenFile() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        TestKeys keys = TestKeys.create(new File(dir, "user.p12"), "secret", "Alice");
        try (HostFixture fixture = HostFixture.start(HostFixture.ORIGIN)) {
            // The Cyrillic text makes the UTF-8 decode on the content check meaningful; ASCII text
            // would pass under most charsets.
            JSONObject result = fixture.signWithNewKey(new JSONObject().put("type", "text").put("data", "Привет"), keys);

            CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(result.getString("result")));
            assertEquals("Привет", new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(keys.certificate("Alice"))));
            assertEquals(new X509CertificateHolder(keys.certificate("Alice").getEncoded()).getSerialNumber(),
                    signer.getSID().getSerialNumber());
            // The timestamp token is an unsigned attribute, so the verify above passes without it;
            // only this check requires it.
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        }
    }
}
