// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.util.encoders;

/** Hex text (BouncyCastle's Hex). */
public final class Hex {

    private Hex() {
    }

    /** Lowercase hex text of the bytes. */
    public static String encodeStr(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    /** The bytes that hex text (given as its ASCII bytes) stands for. */
    public static byte[] decode(byte[] hexText) {
        return org.bouncycastle.util.encoders.Hex.decode(hexText);
    }
}
