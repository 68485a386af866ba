// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.reference;

/** Hash algorithms, with their OID and JCA name. */
public enum KalkanHashAlgorithm {
    HASH_SHA1("1.3.14.3.2.26", "SHA-1"),
    HASH_SHA256("2.16.840.1.101.3.4.2.1", "SHA-256");

    private final String oid;
    private final String jcaName;

    KalkanHashAlgorithm(String oid, String jcaName) {
        this.oid = oid;
        this.jcaName = jcaName;
    }

    public String getOid() {
        return oid;
    }

    /** The MessageDigest name, e.g. "SHA-256". */
    public String getJcaName() {
        return jcaName;
    }
}
