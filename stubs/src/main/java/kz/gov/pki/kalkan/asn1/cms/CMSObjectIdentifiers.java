// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** CMS content types (RFC 5652). */
public final class CMSObjectIdentifiers {
    public static final DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");

    private CMSObjectIdentifiers() {
    }
}
