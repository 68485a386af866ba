// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.cryptopro;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** GOST algorithm OIDs of the 1.2.643.2.2 arc (constants only; no GOST signing in the stand-in). */
public final class CryptoProObjectIdentifiers {
    /** GOST R 34.11-94 with GOST R 34.10-2001 signature. */
    public static final DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = new DERObjectIdentifier("1.2.643.2.2.4");

    private CryptoProObjectIdentifiers() {
    }
}
