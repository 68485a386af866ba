// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

/** One signer of a CMS SignedData; wraps BouncyCastle's SignerInformation. */
public class SignerInformation {
    private final org.bouncycastle.cms.SignerInformation signer;

    SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    org.bouncycastle.cms.SignerInformation toBC() {
        return signer;
    }

    /** Equal when both wrap the same underlying signer (so a collection's remove() finds it). */
    @Override
    public boolean equals(Object o) {
        return o instanceof SignerInformation && ((SignerInformation) o).signer.equals(signer);
    }

    @Override
    public int hashCode() {
        return signer.hashCode();
    }

    /** The signature value. */
    public byte[] getSignature() {
        return signer.getSignature();
    }

    /** A copy of the signer whose unsigned attributes are exactly the given table. */
    public static SignerInformation replaceUnsignedAttributes(SignerInformation signerInformation, AttributeTable unsignedAttributes) {
        return new SignerInformation(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(signerInformation.signer, unsignedAttributes));
    }
}
