// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

/** A SET holding one element, DER encoded (BouncyCastle's DERSet). */
public class DERSet extends org.bouncycastle.asn1.DERSet {

    public DERSet(ASN1Encodable element) {
        super(element);
    }
}
