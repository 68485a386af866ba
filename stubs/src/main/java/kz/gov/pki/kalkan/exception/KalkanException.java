// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.exception;

/** Checked failure of the provider itself; unrelated to ProviderUtilException. */
public class KalkanException extends Exception {
    private static final long serialVersionUID = 1L;

    public KalkanException(String message) {
        super(message);
    }

    public KalkanException(String message, Throwable cause) {
        super(message, cause);
    }
}
