/*
 * Builds PKCS#12 key stores on disk for tests. create generates one RSA key pair and one
 * self-signed certificate per common name and stores them with the common name as alias. It writes
 * the store to the given file and keeps the in-memory KeyStore. Tests hand the file to the signing
 * dialogs and use certificate to get the certificate they verify results against.
 */
package kz.obmerex.nursign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * PKCS#12 files with RSA keys, made at test time.
 */
final class TestKeys {

    static final String PASSWORD = "secret";

    final KeyStore store;
    final File file;

    private TestKeys(KeyStore store, File file) {
        this.store = store;
        this.file = file;
    }

    /** One key per common name, alias = common name, all under the one password. */
    static TestKeys create(File file, String password, String... commonNames) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty store, which must happen before setKeyEntry.
        store.load(null, null);
        // The index of each name, appended to the subject's SERIALNUMBER and OU and added to the
        // certificate serial. For n = 0 it gives IIN800101300000 and BIN990140000000.
        int n = 0;
        for (String cn : commonNames) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // The subject is also passed as the issuer below, so each certificate is self-signed.
            X500Name subject = new X500Name("CN=" + cn + ",SERIALNUMBER=IIN80010130000" + n
                    + ",O=Test Org,OU=BIN99014000000" + n + ",C=KZ");
            long now = System.currentTimeMillis();
            // The serial is the current time in milliseconds plus n, so keys from one call get
            // distinct serials. Validity runs from one minute before now to one day after, so the
            // certificate is already valid when used right away.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now + n), new Date(now - 60_000), new Date(now + 86_400_000L), subject,
                    pair.getPublic());
            // A critical key usage extension that allows only digital signature and
            // non-repudiation.
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            // Each key entry is protected by the same password as the file written below.
            store.setKeyEntry(cn, pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
            n++;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return new TestKeys(store, file);
    }

    X509Certificate certificate(String alias) throws Exception {
        // Reads from the in-memory store, not the file; KeyStore.getCertificate gives null for an
        // alias it does not hold.
        return (X509Certificate) store.getCertificate(alias);
    }
}
