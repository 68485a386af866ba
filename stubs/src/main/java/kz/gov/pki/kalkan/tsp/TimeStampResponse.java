// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.tsp;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampToken;

/** An RFC 3161 time-stamp response; wraps BouncyCastle's TimeStampResponse. */
public class TimeStampResponse {
    private final org.bouncycastle.tsp.TimeStampResponse response;

    public TimeStampResponse(byte[] encoded) throws TSPException, IOException {
        try {
            this.response = new org.bouncycastle.tsp.TimeStampResponse(encoded);
        } catch (org.bouncycastle.tsp.TSPException e) {
            throw new TSPException(e.getMessage(), e);
        }
    }

    /** The token (null when the response grants none); getEncoded() gives its ContentInfo. */
    public TimeStampToken getTimeStampToken() {
        return response.getTimeStampToken();
    }
}
