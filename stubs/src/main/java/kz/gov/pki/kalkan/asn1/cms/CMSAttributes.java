// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** Standard CMS signed attribute types (RFC 5652). */
public final class CMSAttributes {
    public static final DERObjectIdentifier contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");
    public static final DERObjectIdentifier messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");

    private CMSAttributes() {
    }
}
