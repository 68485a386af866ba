// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils.model;

import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

/** How to ask for a timestamp: policy TSA_RSA, hash SHA-256, method POST. */
public class TSAProfile {
    private final TSAPolicy policy = TSAPolicy.TSA_RSA;
    private final KalkanHashAlgorithm hashAlgorithm = KalkanHashAlgorithm.HASH_SHA256;
    private final KNCAServiceRequestMethod requestMethod = KNCAServiceRequestMethod.POST;

    public TSAPolicy getPolicy() {
        return policy;
    }

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public KNCAServiceRequestMethod getRequestMethod() {
        return requestMethod;
    }
}
