// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

/**
 * Builds a CMS SignedData with BouncyCastle's CMSSignedDataGenerator. Signed attributes given by
 * the caller are kept as they are: in particular a messageDigest already in the table is not
 * replaced, so a signature over a digest made elsewhere can be produced (with null content).
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator {

    private static final class SignerSpec {
        final PrivateKey key;
        final X509Certificate cert;
        final String digestOid;
        final AttributeTable signed;
        final AttributeTable unsigned;

        SignerSpec(PrivateKey key, X509Certificate cert, String digestOid, AttributeTable signed, AttributeTable unsigned) {
            this.key = key;
            this.cert = cert;
            this.digestOid = digestOid;
            this.signed = signed;
            this.unsigned = unsigned;
        }
    }

    private final List<SignerSpec> signers = new ArrayList<>();
    private final List<Certificate> certificates = new ArrayList<>();

    /** digestOid: one of the DIGEST_* constants; the tables may be null. */
    public void addSigner(PrivateKey key, X509Certificate cert, String digestOid, AttributeTable signedAttributes,
            AttributeTable unsignedAttributes) {
        signers.add(new SignerSpec(key, cert, digestOid, signedAttributes, unsignedAttributes));
    }

    /** Adds every certificate of the store to the output (CRLs are not carried). */
    public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException, CMSException {
        certificates.addAll(certStore.getCertificates(null));
    }

    /**
     * Signs. content null gives no content (a detached signature); encapsulate puts the content
     * inside. providerName names the JCA provider for the signature; when it is not installed the
     * JDK's default providers are used.
     */
    public CMSSignedData generate(String contentType, byte[] content, boolean encapsulate, String providerName)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        Provider provider = providerName == null ? null : Security.getProvider(providerName);
        try {
            org.bouncycastle.cms.CMSSignedDataGenerator gen = new org.bouncycastle.cms.CMSSignedDataGenerator();
            for (SignerSpec s : signers) {
                JcaContentSignerBuilder csb = new JcaContentSignerBuilder(signatureAlgorithm(s.digestOid, s.key));
                if (provider != null) {
                    csb.setProvider(provider);
                }
                JcaSignerInfoGeneratorBuilder sib = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
                if (s.signed != null) {
                    sib.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(s.signed));
                }
                if (s.unsigned != null) {
                    sib.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(s.unsigned));
                }
                gen.addSignerInfoGenerator(sib.build(csb.build(s.key), s.cert));
            }
            if (!certificates.isEmpty()) {
                gen.addCertificates(new JcaCertStore(certificates));
            }
            CMSTypedData data = content == null ? new CMSAbsentContent(new ASN1ObjectIdentifier(contentType))
                    : new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentType), content);
            return new CMSSignedData(gen.generate(data, encapsulate && content != null));
        } catch (OperatorCreationException | CertificateEncodingException e) {
            throw new CMSException("cannot create signer: " + e.getMessage(), e);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CMSException(e.getMessage(), e);
        }
    }

    /** JCA signature name from the digest OID and the key's algorithm, e.g. SHA256withRSA. */
    private static String signatureAlgorithm(String digestOid, PrivateKey key) throws NoSuchAlgorithmException {
        String digest;
        if (DIGEST_SHA256.equals(digestOid)) {
            digest = "SHA256";
        } else if (DIGEST_SHA1.equals(digestOid)) {
            digest = "SHA1";
        } else {
            throw new NoSuchAlgorithmException("digest not supported by the stand-in: " + digestOid);
        }
        String keyAlg = key.getAlgorithm();
        if ("RSA".equalsIgnoreCase(keyAlg)) {
            return digest + "withRSA";
        } else if ("EC".equalsIgnoreCase(keyAlg) || "ECDSA".equalsIgnoreCase(keyAlg)) {
            return digest + "withECDSA";
        }
        throw new NoSuchAlgorithmException("key algorithm not supported by the stand-in: " + keyAlg);
    }
}
