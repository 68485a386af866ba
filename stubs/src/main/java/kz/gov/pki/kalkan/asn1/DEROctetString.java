// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1;

/** An OCTET STRING, DER encoded (BouncyCastle's DEROctetString). */
public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {

    public DEROctetString(byte[] octets) {
        super(octets);
    }
}
