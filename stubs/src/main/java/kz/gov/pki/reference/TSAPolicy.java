// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.reference;

/** Timestamp policies; the OID goes into the token's TSTInfo.policy. */
public enum TSAPolicy {
    /** RSA-signed timestamps; the OID is an arbitrary fixed one. */
    TSA_RSA("1.2.398.3.3.2.6.1");

    private final String policyId;

    TSAPolicy(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyId() {
        return policyId;
    }
}
