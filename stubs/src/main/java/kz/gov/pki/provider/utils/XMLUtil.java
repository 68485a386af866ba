// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;

/**
 * Enveloped XML-DSig with the JDK's "DOM" XMLSignatureFactory: one reference to the whole
 * document (enveloped-signature + exclusive C14N transforms), inclusive C14N of SignedInfo,
 * RSA-SHA256 (ECDSA-SHA256 for EC keys) over SHA-256, KeyInfo with the X.509 certificate; the
 * ds:Signature is appended to the document element.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    public static String createXmlSignature(SigningEntity entity, String xml, Provider provider) throws ProviderUtilException {
        return sign(entity, xml, null, null);
    }

    /**
     * signatureMethod / digestMethod: XML-DSig algorithm URIs; null or empty = the defaults. A
     * wrong key password comes out as UnrecoverableKeyException.
     */
    public static String createXmlSignature(String xml, KeyStore keyStore, String alias, char[] password, String signatureMethod,
            String digestMethod, Provider provider) throws ProviderUtilException, UnrecoverableKeyException {
        return sign(KeyStoreUtil.signingEntity(keyStore, alias, password), xml, signatureMethod, digestMethod);
    }

    private static String sign(SigningEntity entity, String xml, String signatureMethod, String digestMethod) throws ProviderUtilException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            String keyAlg = entity.getPrivateKey().getAlgorithm();
            // Any key whose algorithm is not EC or ECDSA gets RSA-SHA256 here. A GOST key
            // therefore fails in the JDK signer and comes out as SIGNING_FAILURE. The real
            // provider signs GOST keys with its GOST XML-DSig algorithms.
            String sm = notEmpty(signatureMethod) ? signatureMethod
                    : ("EC".equalsIgnoreCase(keyAlg) || "ECDSA".equalsIgnoreCase(keyAlg)) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256;
            String dm = notEmpty(digestMethod) ? digestMethod : DigestMethod.SHA256;

            XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
            Reference ref = f.newReference("", f.newDigestMethod(dm, null),
                    Arrays.asList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = f.newSignedInfo(
                    f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    f.newSignatureMethod(sm, null), Collections.singletonList(ref));
            KeyInfoFactory kif = f.getKeyInfoFactory();
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(entity.getCertificate()))));
            DOMSignContext ctx = new DOMSignContext(entity.getPrivateKey(), doc.getDocumentElement());
            ctx.setDefaultNamespacePrefix("ds");
            f.newXMLSignature(signedInfo, keyInfo).sign(ctx);

            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xml.trim().startsWith("<?xml") ? "no" : "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNING_FAILURE, e);
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
