// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;

/** A CMS SignedData; wraps BouncyCastle's CMSSignedData. */
public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData signedData;

    CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) {
        this.signedData = signedData;
    }

    /** Parses a DER/BER encoded ContentInfo holding SignedData. */
    public CMSSignedData(byte[] encoded) throws CMSException {
        try {
            this.signedData = new org.bouncycastle.cms.CMSSignedData(encoded);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(signedData.getSignerInfos());
    }

    /** The encoded ContentInfo. */
    public byte[] getEncoded() throws IOException {
        return signedData.getEncoded();
    }

    /** A copy of the signed data whose signers are those of the store. */
    public static CMSSignedData replaceSigners(CMSSignedData signedData, SignerInformationStore signers) {
        return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(signedData.signedData, signers.toBC()));
    }
}
