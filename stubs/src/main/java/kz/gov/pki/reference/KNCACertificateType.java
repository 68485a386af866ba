// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.reference;

/** What a certificate is for, as read from its key usage (see X509Util.getKNCACertificateType). */
public enum KNCACertificateType {
    SIGNATURE,
    AUTHENTICATION
}
