// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

/** Checked failure in CMS processing. */
public class CMSException extends Exception {
    private static final long serialVersionUID = 1L;

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
