// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.exception;

/** Why a provider utility call failed. */
public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD("wrong key store password"),
    KEYSTORE_LOAD_FAILURE("cannot load the key store"),
    NO_SUCH_ALIAS("no such key in the key store"),
    TOKEN_NOT_SUPPORTED("hardware tokens are not supported"),
    SIGNING_FAILURE("signing failed"),
    TIMESTAMP_CREATION_FAILURE("cannot obtain a timestamp");

    private final String description;

    ProviderUtilExceptionCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
