// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1;

/** Reads ASN.1 objects from an encoding (BouncyCastle's ASN1InputStream: readObject, close). */
public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

    public ASN1InputStream(byte[] encoding) {
        super(encoding);
    }
}
