// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The signers of a CMS SignedData; wraps BouncyCastle's SignerInformationStore. */
public class SignerInformationStore {
    private final org.bouncycastle.cms.SignerInformationStore store;

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        this.store = store;
    }

    public SignerInformationStore(Collection<SignerInformation> signers) {
        List<org.bouncycastle.cms.SignerInformation> list = new ArrayList<>();
        for (SignerInformation s : signers) {
            list.add(s.toBC());
        }
        this.store = new org.bouncycastle.cms.SignerInformationStore(list);
    }

    org.bouncycastle.cms.SignerInformationStore toBC() {
        return store;
    }

    /** The first signer matching the selector, or null. */
    public SignerInformation get(SignerId selector) {
        org.bouncycastle.cms.SignerInformation s = store.get(selector.toBC());
        return s == null ? null : new SignerInformation(s);
    }

    /** A new, modifiable list of the signers. */
    public Collection<SignerInformation> getSigners() {
        List<SignerInformation> list = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation s : store.getSigners()) {
            list.add(new SignerInformation(s));
        }
        return list;
    }
}
