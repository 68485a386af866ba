/*
 * Wraps Kalkan provider calls: builds a short type code from a certificate's KNCA usage types and
 * turns a message digest into a hex string.
 */
package kz.obmerex.nursign.utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Set;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KNCACertificateType;

public class SignUtil {

	/**
	 * Appends S before A, so a certificate with both usages gives "SA" as
	 * NurSignUtil.getCertTypeString expects; one with neither gives "".
	 */
	public static String getCertType(X509Certificate certificate) throws CertificateParsingException, IOException, ProviderUtilException {
		Set<KNCACertificateType> types = X509Util.getKNCACertificateType(certificate);
		StringBuilder sb = new StringBuilder();
		if (types.contains(KNCACertificateType.SIGNATURE)) {
			sb.append("S");
		}
		if (types.contains(KNCACertificateType.AUTHENTICATION)) {
			sb.append("A");
		}
		return sb.toString();
	}


	/**
	 * hashAlg can be any name MessageDigest resolves through the registered providers; an unknown
	 * name or any other failure is wrapped as GET_HASH_FAILED.
	 */
	public static String getHash(byte[] data, String hashAlg) throws NURSignException {
		try {
			MessageDigest md = MessageDigest.getInstance(hashAlg);
			md.reset();
			md.update(data);
			return Hex.encodeStr(md.digest());
		} catch (Exception e) {
			throw new NURSignException(NURSignException.ExceptionTypes.GET_HASH_FAILED, e);
		}
	}

}
