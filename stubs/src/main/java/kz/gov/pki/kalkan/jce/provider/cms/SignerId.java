// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/** Selects a signer by the issuer and serial number of its certificate. */
public class SignerId {
    private BigInteger serialNumber;
    private X500Principal issuer;

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuer(X500Principal issuer) {
        this.issuer = issuer;
    }

    org.bouncycastle.cms.SignerId toBC() {
        return new org.bouncycastle.cms.SignerId(issuer == null ? null : X500Name.getInstance(issuer.getEncoded()), serialNumber);
    }
}
