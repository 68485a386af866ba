// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils;

import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.reference.KNCACertificateType;

/** Certificate helpers. */
public final class X509Util {

    private X509Util() {
    }

    public static X509Name getSubjectDN(X509Certificate certificate) {
        return new X509Name(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    /** The index-th value of that attribute in the name, or null. */
    public static String getRdn(X509Name name, DERObjectIdentifier type, int index) {
        List<String> values = name.getValues(type);
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /**
     * From the key usage extension: nonRepudiation gives SIGNATURE; keyEncipherment or
     * keyAgreement, or digitalSignature without nonRepudiation, gives AUTHENTICATION. No key usage
     * gives an empty set.
     */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate certificate) {
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        boolean[] ku = certificate.getKeyUsage();
        if (ku == null) {
            return types;
        }
        boolean digitalSignature = ku.length > 0 && ku[0];
        boolean nonRepudiation = ku.length > 1 && ku[1];
        boolean keyEncipherment = ku.length > 2 && ku[2];
        boolean keyAgreement = ku.length > 4 && ku[4];
        if (nonRepudiation) {
            types.add(KNCACertificateType.SIGNATURE);
        }
        if (keyEncipherment || keyAgreement || (digitalSignature && !nonRepudiation)) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        return types;
    }
}
