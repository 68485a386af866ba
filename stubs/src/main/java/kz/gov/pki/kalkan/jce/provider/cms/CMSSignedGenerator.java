// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

/** Content type and digest algorithm OIDs for the signed-data generator. */
public class CMSSignedGenerator {
    /** id-data. */
    public static final String DATA = "1.2.840.113549.1.7.1";
    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
    public static final String DIGEST_SHA256 = "2.16.840.1.101.3.4.2.1";
    /** GOST R 34.11-94 (1.2.643.2.2 arc); the stand-in cannot sign with it. */
    public static final String DIGEST_GOST3411_GT = "1.2.643.2.2.9";
    /** National GOST 34.311-95 digest, a fixed OID; the stand-in cannot sign with it. */
    public static final String DIGEST_GOST34311_95 = "1.3.6.1.4.1.6801.1.1.1";
}
