// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

/**
 * CAdES (CMS SignedData) signatures, made with BouncyCastle: signed attributes (contentType,
 * messageDigest, signingTime, algorithm protection), the signer's certificate chain included,
 * the content encapsulated unless detached; optionally a signature timestamp (CAdES-T).
 */
public final class CMSUtil {

    private static final ASN1ObjectIdentifier SIGNATURE_TIMESTAMP_TOKEN = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");

    private CMSUtil() {
    }

    /** SHA-256 signature with the entity's key; timestamped (like applyCAdEST) when withTimestamp. */
    public static CMSSignedData createCAdES(SigningEntity entity, byte[] data, boolean detached, boolean withTimestamp, Provider provider)
            throws ProviderUtilException {
        org.bouncycastle.cms.CMSSignedData signed = sign(entity, data, detached, KalkanHashAlgorithm.HASH_SHA256, provider);
        if (withTimestamp) {
            TSAProfile profile = new TSAProfile();
            signed = stamp(signed, profile.getHashAlgorithm(), profile.getPolicy(), profile.getRequestMethod(), provider);
        }
        return wrap(signed);
    }

    /**
     * Signature with the key of the alias (hashAlg, SHA-256 when null); timestamped under the
     * policy when it is non-null. A wrong key password comes out as UnrecoverableKeyException.
     */
    public static CMSSignedData createCAdES(KeyStore keyStore, String alias, char[] password, byte[] data, boolean detached,
            KalkanHashAlgorithm hashAlg, TSAPolicy policy, KNCAServiceRequestMethod method, Provider provider)
            throws ProviderUtilException, UnrecoverableKeyException {
        SigningEntity entity = KeyStoreUtil.signingEntity(keyStore, alias, password);
        KalkanHashAlgorithm hash = hashAlg == null ? KalkanHashAlgorithm.HASH_SHA256 : hashAlg;
        org.bouncycastle.cms.CMSSignedData signed = sign(entity, data, detached, hash, provider);
        if (policy != null) {
            signed = stamp(signed, hash, policy, method, provider);
        }
        return wrap(signed);
    }

    /**
     * Adds to every signer the unsigned attribute id-aa-signatureTimeStampToken, holding an RFC
     * 3161 token over the signer's signature value (replacing any such attribute it had).
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity entity, TSAProfile profile, Provider provider)
            throws ProviderUtilException {
        TSAProfile p = profile == null ? new TSAProfile() : profile;
        try {
            org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(cms.getEncoded());
            return wrap(stamp(signed, p.getHashAlgorithm(), p.getPolicy(), p.getRequestMethod(), provider));
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE, e);
        }
    }

    private static org.bouncycastle.cms.CMSSignedData sign(SigningEntity entity, byte[] data, boolean detached, KalkanHashAlgorithm hash,
            Provider provider) throws ProviderUtilException {
        try {
            String algorithm = signatureAlgorithm(hash, entity.getPrivateKey());
            JcaContentSignerBuilder csb = new JcaContentSignerBuilder(algorithm);
            if (provider != null && provider.getService("Signature", algorithm) != null) {
                csb.setProvider(provider);
            }
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(csb.build(entity.getPrivateKey()), entity.getCertificate()));
            gen.addCertificates(new JcaCertStore(Arrays.asList(entity.getCertificateChain())));
            return gen.generate(new CMSProcessableByteArray(data), !detached);
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_FAILURE, e);
        }
    }

    private static org.bouncycastle.cms.CMSSignedData stamp(org.bouncycastle.cms.CMSSignedData signed, KalkanHashAlgorithm hash,
            TSAPolicy policy, KNCAServiceRequestMethod method, Provider provider) throws ProviderUtilException {
        List<SignerInformation> stamped = new ArrayList<>();
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            byte[] token;
            try {
                token = TSPUtil.getTimeStampResponse(signer.getSignature(), hash, policy, method, provider).getTimeStampToken().getEncoded();
            } catch (java.io.IOException e) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE, e);
            }
            AttributeTable unsigned = signer.getUnsignedAttributes();
            if (unsigned == null) {
                unsigned = new AttributeTable(new Hashtable<>());
            }
            try {
                unsigned = unsigned.remove(SIGNATURE_TIMESTAMP_TOKEN).add(SIGNATURE_TIMESTAMP_TOKEN, ASN1Primitive.fromByteArray(token));
            } catch (java.io.IOException e) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE, e);
            }
            stamped.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
        }
        return org.bouncycastle.cms.CMSSignedData.replaceSigners(signed, new SignerInformationStore(stamped));
    }

    private static CMSSignedData wrap(org.bouncycastle.cms.CMSSignedData signed) throws ProviderUtilException {
        try {
            return new CMSSignedData(signed.getEncoded());
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_FAILURE, e);
        }
    }

    /** e.g. SHA256withRSA, SHA256withECDSA. */
    static String signatureAlgorithm(KalkanHashAlgorithm hash, PrivateKey key) throws ProviderUtilException {
        // Every hash other than HASH_SHA1, GOST ones included, becomes SHA-256 here, and only RSA
        // and EC keys can sign below; so this stub cannot make GOST signatures for GOST keys,
        // which the Kalkan provider does.
        String digest = hash == KalkanHashAlgorithm.HASH_SHA1 ? "SHA1" : "SHA256";
        String keyAlg = key.getAlgorithm();
        if ("RSA".equalsIgnoreCase(keyAlg)) {
            return digest + "withRSA";
        } else if ("EC".equalsIgnoreCase(keyAlg) || "ECDSA".equalsIgnoreCase(keyAlg)) {
            return digest + "withECDSA";
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_FAILURE, "key algorithm not supported: " + keyAlg);
    }
}
