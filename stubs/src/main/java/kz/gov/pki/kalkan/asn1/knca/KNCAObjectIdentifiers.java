// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.knca;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** National GOST signature OID (a constant only; no GOST signing in the stand-in). */
public final class KNCAObjectIdentifiers {
    /** GOST 34.311-95 with GOST 34.310-2004 signature; a fixed OID, no certificate here uses it. */
    public static final DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.2");

    private KNCAObjectIdentifiers() {
    }
}
