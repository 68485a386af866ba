// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An OBJECT IDENTIFIER; a BouncyCastle ASN1ObjectIdentifier (equal to one with the same id). */
public class DERObjectIdentifier extends ASN1ObjectIdentifier {

    public DERObjectIdentifier(String identifier) {
        super(identifier);
    }
}
