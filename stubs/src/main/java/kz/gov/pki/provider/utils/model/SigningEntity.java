// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** What signing needs: the private key, its certificate and the certificate chain (signer first). */
public class SigningEntity {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final X509Certificate[] certificateChain;

    public SigningEntity(PrivateKey privateKey, X509Certificate certificate, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain.clone();
    }
}
