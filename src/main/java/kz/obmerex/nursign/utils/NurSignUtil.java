/*
 * Small helpers: a host allow-list check that uses only the fixed suffix list and not
 * allow_origins, a mapping from certificate type codes to localized labels, and Base64 encoding of
 * a file's content.
 */
package kz.obmerex.nursign.utils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.util.GUITools;

public class NurSignUtil {

	private static Boolean checkUrl(URL url) {
		String host = url.getHost().trim();
		List<String> validHosts = Arrays.asList(".gov.kz", ".vendor.example", ".minfin.kz");
		for(String s: validHosts) {
			if (host.endsWith(s)) {
				return true;
			}
		}
		return false;
	}

	public static Boolean checkUrl(String url) {
		try {
			return checkUrl(new URL(url));
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * The codes match those built by SignUtil.getCertType, where both usages give "SA"; any other
	 * code, including the empty one, yields "".
	 */
	public static String getCertTypeString(String certType) {
		ResourceBundle bundle = GUITools.getResourceBundle();
		switch (certType) {
			case "A": return bundle.getString("certificateDetail.type.authentication");
			case "S": return bundle.getString("certificateDetail.type.signature");
			case "SA": return bundle.getString("certificateDetail.type.authAndSign");
			default: return "";
		}
	}

	/**
	 * Reads the whole file into memory and returns the encoded bytes; any IOException, not only a
	 * missing file, is reported as FILE_NOT_FOUND.
	 */
	public static byte[] getBase64FromFile (String filePath) throws NURSignException {
		try {
			Path path = Paths.get(filePath);
			byte[] fileBytes = Files.readAllBytes(path);
			return Base64.getEncoder().encode(fileBytes);
		} catch (IOException e) {
			throw new NURSignException(NURSignException.ExceptionTypes.FILE_NOT_FOUND, e);
		}
	}


}
