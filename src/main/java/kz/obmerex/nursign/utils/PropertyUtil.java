/*
 * Keeps application settings in one shared static Properties object, read from nursign.properties
 * in the user's data directory, with defaults written to disk when reading fails. init must run
 * before the getters: it loads or creates the settings, converts the maximum file size to bytes
 * and splits allow_origins into a list. Getters read the shared object live, so their results
 * change after a reload. The lock serializes the file read in loadProperty and the file write in
 * saveProperty; the getters do not take it.
 */
package kz.obmerex.nursign.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kz.obmerex.nursign.osgi.BundleLog;

public class PropertyUtil {

	private static final String PROPERTY_FILE_NAME = "nursign.properties";
	private static final String YES = "Y";
	private static Lock lock = new ReentrantLock();
	private static Properties properties = new Properties();
	/**
	 * Size in bytes; stays -1 until setMaxFileSize runs.
	 */
	private static long maxFileSize = -1;
	private static String DIR_NAME = "config";
	/**
	 * Filled only by init; reLoadProperty leaves it unchanged.
	 */
	private static List<String> allowOrigins = new ArrayList<>();

	public static void init() {
		// The defaults contain no allow_origins entry, so on a first run the origins list stays
		// empty.
		if (!loadProperty()) {
			// property file not found? set default parameters
			setDefaultProperty();
		}

		setMaxFileSize();

		String allowOriginsString = properties.getProperty("allow_origins", "");
		if (! allowOriginsString.isEmpty()){
			// For example ".a.kz, .b.kz" becomes [".a.kz", ".b.kz"] after trimming.
			for (String s: allowOriginsString.split(",")) {
				allowOrigins.add(s.trim());
			}
		}
	}

	/**
	 * Properties.load adds or overwrites keys without clearing, so keys missing from the file keep
	 * their previous values.
	 */
	public static void reLoadProperty(){
		loadProperty();
		setMaxFileSize();
	}

	/**
	 * Returns true only after the file has been read; a missing file arrives as an IOException, is
	 * logged and yields false.
	 */
	public static boolean loadProperty() {
		log("Load property");
		InputStream is = null;
		// Waits while another thread holds the lock, so a busy lock is not taken for a missing file.
		lock.lock();
		try {
			File file = new File(getUserDataDirectory(), PROPERTY_FILE_NAME);
			is = new FileInputStream(file);
			if (is == null) {
				return false;
			}
			properties.load(is);
			return true;
		} catch (IOException e) {
			logError("property file not found : " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logError("File close error : " + e.getMessage());
				}
			}
			lock.unlock();
		}

		return false;
	}


	/**
	 * Writes only if the lock is free at that moment, so the result is false both when another
	 * thread holds the lock and when writing fails; the data directory is created first if needed.
	 */
	public static boolean saveProperty() {
		OutputStream os = null;
		boolean locked = false;
		try {
			if( lock.tryLock()) {
				locked = true;
				File dir = new File(getUserDataDirectory());
				if(!dir.exists()) {dir.mkdirs();}
				File file = new File(getUserDataDirectory(), PROPERTY_FILE_NAME);
				os = new FileOutputStream(file);
				properties.store(os, null);
			}
		} catch (Exception e) {
			logError("File save error : " + e.getMessage());
			return false;
		}
		finally {
			if( os != null){
				try {
					os.close();
				} catch (IOException e) {
					logError("output stream close error : " + e.getMessage());
				}
			}
			if (locked) {
				lock.unlock();
			}
		}

		// Reached only when no exception occurred; the size is recomputed from the in-memory
		// value.
		setMaxFileSize();
		return locked;
	}

	// Параметры по умолчанию
	private static void setDefaultProperty() {
		// Defaults are set in memory and then saved, so the next start finds the file; if the save
		// fails they still apply for this run.
		log("property file not found? set default parameters");
		properties.setProperty("auth_login","");
		properties.setProperty("allow_adresses", "https://dev.vendor.example,http://127.0.0.1:8000");
		properties.setProperty("use_ntlm", "N");
		properties.setProperty("use_auth", "N");
		properties.setProperty("auth_pass", "");
		properties.setProperty("max_file_size", "20");
		properties.setProperty("proxy_host", "");
		properties.setProperty("use_proxy", "N");
		properties.setProperty("proxy_port","");
		properties.setProperty("cert_count", "5");
		properties.setProperty("useHttp", "N");
		properties.setProperty("lang", "ru");
		properties.setProperty("tsa_URL", "http://tsp.pki.gov.kz");
		saveProperty();
	}

	/**
	 * No fallback: a missing or non-numeric "port" value throws NumberFormatException.
	 */
	public static int getPort() {
		return Integer.parseInt(getProperties().getProperty("port"));
	}

	/**
	 * Falls back to 5 when the value is missing or not numeric, since parseInt throws
	 * NumberFormatException on both.
	 */
	public static int getCertCount() {
		int count = 5;
		try {
			count = Integer.parseInt(getProperties().getProperty("cert_count"));
		} catch (NumberFormatException e) {
			count = 5;
		}
		return count;
	}

	public static String getProxyPort() {
		return getProperties().getProperty("proxy_port");
	}

	public static String getProxyHost() {
		return getProperties().getProperty("proxy_host");
	}

	/**
	 * "Y" in any case gives true; any other value, including a missing one, gives false.
	 */
	public static Boolean useProxy() {
		String useProxy = getProperties().getProperty("use_proxy");
		if(useProxy != null && YES.equalsIgnoreCase(useProxy)) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean useAuth() {
		String useAuth = getProperties().getProperty("use_auth");
		if(useAuth != null && YES.equalsIgnoreCase(useAuth)) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean useNTLM() {
		String useNTLM = getProperties().getProperty("use_ntlm");
		if(useNTLM != null && YES.equalsIgnoreCase(useNTLM)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getAuthLogin() {
		return getProperties().getProperty("auth_login");
	}

	public static String getAuthPassword() {
		return getProperties().getProperty("auth_pass");
	}

	public static boolean useHttp() {
		String useHttp = getProperties().getProperty("useHttp");
		if(useHttp != null && YES.equalsIgnoreCase(useHttp)) {
			return true;
		} else {
			return false;
		}
	}

	public static String getAllowAddresses() {
		return getProperties().getProperty("allow_adresses");
	}

	public static List<String> getAllowOrigins() {
		return allowOrigins;
	}

	/**
	 * Converts megabytes to bytes: "20" becomes 20 * 1024 * 1024 = 20971520.
	 */
	private static void setMaxFileSize() {
		maxFileSize = Long.parseLong((String) getProperties().get("max_file_size"));
		maxFileSize = maxFileSize * 1024 * 1024;
	}

	public static long getMaxFileSize() {
		return maxFileSize;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static String get(String name) {
		return properties.getProperty(name);
	}

	/**
	 * For example, a home of /home/u gives /home/u/.NURSign/config on Unix-like systems.
	 */
	public static String getUserDataDirectory()
	{
		return System.getProperty("user.home") + File.separator + ".NURSign" + File.separator + DIR_NAME;
	}

	private static void log(String message){
		BundleLog.LOG.info(message);
	}

	private static void logError(String message){
		BundleLog.LOG.error(message, null);
	}

	/**
	 * Unlike the other flags, the match is case-sensitive, so "y" gives false.
	 */
	public static Boolean useFirstCertificate() {
		String useFirstCertificate = properties.getProperty("use_first_certificate");
		if (YES.equals(useFirstCertificate)) {
			return true;
		} else {
			return false;
		}
	}

}
