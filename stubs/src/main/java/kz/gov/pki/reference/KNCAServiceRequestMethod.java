// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.reference;

/** How a request to a service (the timestamp server) would travel; the stand-in answers in-process. */
public enum KNCAServiceRequestMethod {
    GET,
    POST
}
