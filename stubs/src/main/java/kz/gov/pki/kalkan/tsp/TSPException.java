// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.tsp;

/** Checked failure in time-stamp protocol processing. */
public class TSPException extends Exception {
    private static final long serialVersionUID = 1L;

    public TSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
