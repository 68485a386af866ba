// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

/**
 * Timestamps. Stand-in for the timestamp server: the RFC 3161 request is answered in-process by a
 * BouncyCastle TimeStampResponseGenerator signing with the stand-in TSA's own RSA key and
 * self-signed certificate (critical ExtendedKeyUsage timeStamping, included in every token),
 * both made at first use and kept in memory only. The request method is therefore not used.
 */
public final class TSPUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static PrivateKey tsaKey;
    private static X509Certificate tsaCert;

    private TSPUtil() {
    }

    /**
     * A granted response whose token stamps hashAlg(data) (SHA-256 when null) under the policy
     * (TSA_RSA when null). Any failure gives TIMESTAMP_CREATION_FAILURE.
     */
    public static TimeStampResponse getTimeStampResponse(byte[] data, KalkanHashAlgorithm hashAlg, TSAPolicy policy,
            KNCAServiceRequestMethod method, Provider provider) throws ProviderUtilException {
        KalkanHashAlgorithm hash = hashAlg == null ? KalkanHashAlgorithm.HASH_SHA256 : hashAlg;
        TSAPolicy pol = policy == null ? TSAPolicy.TSA_RSA : policy;
        try {
            byte[] digest = MessageDigest.getInstance(hash.getJcaName()).digest(data);
            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            reqGen.setCertReq(true);
            TimeStampRequest request = reqGen.generate(new ASN1ObjectIdentifier(hash.getOid()), digest, new BigInteger(64, RANDOM));

            org.bouncycastle.tsp.TimeStampResponse response;
            synchronized (TSPUtil.class) {
                ensureTsa();
                DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
                TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
                        dcp.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                        new ASN1ObjectIdentifier(pol.getPolicyId()));
                tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
                response = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED)
                        .generate(request, new BigInteger(64, RANDOM), new Date());
            }
            if (response.getStatus() != PKIStatus.GRANTED && response.getStatus() != PKIStatus.GRANTED_WITH_MODS) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE,
                        "status " + response.getStatus() + " " + response.getStatusString());
            }
            response.validate(request);
            return new TimeStampResponse(response.getEncoded());
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE, e);
        }
    }

    /**
     * The key pair is made anew in each run and its certificate is self-signed, so tokens from
     * different runs name different signers and none chains to a trusted root. A real timestamp
     * service signs with a lasting certificate issued by its CA, so a verifier that checks the
     * signer's chain accepts the service's tokens but rejects these.
     */
    private static void ensureTsa() throws Exception {
        if (tsaKey != null) {
            return;
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, RANDOM);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Time Stamping Authority");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, RANDOM).abs(),
                new Date(now - 24L * 3600 * 1000), new Date(now + 10L * 365 * 24 * 3600 * 1000), name, kp.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        tsaCert = cert;
        tsaKey = kp.getPrivate();
    }
}
