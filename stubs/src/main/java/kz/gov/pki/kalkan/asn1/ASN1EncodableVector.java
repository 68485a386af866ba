// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1;

/** A list of ASN.1 elements (BouncyCastle's ASN1EncodableVector: add, get, size). */
public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {
}
