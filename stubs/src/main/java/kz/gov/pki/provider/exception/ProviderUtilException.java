// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.exception;

/** Checked failure of a provider utility, with a code; unrelated to KalkanException. */
public class ProviderUtilException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code) {
        super(code.getDescription());
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String detail) {
        super(code.getDescription() + ": " + detail);
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.getDescription() + (cause.getMessage() == null ? "" : ": " + cause.getMessage()), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
