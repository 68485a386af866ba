// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.provider.utils.X509Util;

/** A private-key entry of a key store: its id (the alias), key algorithm and certificate. */
public class KeyStoreEntry {
    private final String keyId;
    private final String algorithm;
    private final X509Certificate certificate;

    /** algorithm: the key's algorithm, e.g. "RSA"; certificate may be null. */
    public KeyStoreEntry(String keyId, String algorithm, X509Certificate certificate) {
        this.keyId = keyId;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The first CN of the certificate subject, or null. */
    public String getSubjectCn() {
        return certificate == null ? null : X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.CN, 0);
    }

    /** The certificate serial number as lowercase hex, or null. */
    public String getSerialNumber() {
        return certificate == null ? null : certificate.getSerialNumber().toString(16);
    }
}
