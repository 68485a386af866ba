/*
 * Opens HTTP or HTTPS connections only to hosts that pass a suffix allow-list, after applying
 * proxy and credential settings taken from PropertyUtil. init copies the proxy, login, password
 * and NTLM settings into static fields; until it runs they keep their defaults (null strings, no
 * proxy, no NTLM). getUrlConnection checks the host, then picks the HTTPS or plain path by
 * protocol. Both paths set JVM-wide proxy system properties and the default Authenticator before
 * opening, so every later connection in the process sees these settings.
 */
package kz.obmerex.nursign.utils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.osgi.BundleLog;

public class ConnectionUtil {

    /**
     * Snapshots of PropertyUtil values, refreshed only when reInit runs.
     */
    private static String host;
    private static String port;
    private static String userName;
    private static String userPassword;
    private static boolean isNTLM = false;
    private static boolean isConfigured = true;
    private static boolean useProxy = false;

    public static void init() {
        reInit();
    }

    /**
     * Reads the current PropertyUtil values on each call, so calling init again after the
     * properties are reloaded picks up changed settings.
     */
    private static void reInit() {
        host = PropertyUtil.getProxyHost();
        port = PropertyUtil.getProxyPort();
        userName = PropertyUtil.getAuthLogin();
        userPassword = PropertyUtil.getAuthPassword();
        isNTLM = PropertyUtil.useNTLM();
        isConfigured = true;
        useProxy = PropertyUtil.useProxy();
        // The proxy is logged only under the same condition that later makes the connection
        // methods call setWebProxy.
        if (useProxy && host != null && ! host.isEmpty()) {
            BundleLog.LOG.info("Используем прокси\nhost = " + host + "\nport = " + port);
        }
        if (isNTLM) {
            BundleLog.LOG.info("Используется NTLM");
        }
    }

    /**
     * Sets up the global proxy and authenticator, then opens the connection; openConnection does
     * not connect yet, so the caller can still adjust the request.
     */
    private static HttpURLConnection getHttpUrlConnection(URL url)
            throws IOException {
        HttpURLConnection connection = null;
        if (useProxy && host != null && ! host.isEmpty()) {
            setWebProxy(host, port);
        }
        setAuth();
        // With NTLM the connection is marked for both input and output and fixed to GET before it
        // is returned.
        if (isNTLM) { //NTLM
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
        } else { // BasicAuth or none
            connection = (HttpURLConnection) url.openConnection();
        }
        return connection;
    }

    public static HttpURLConnection getUrlConnection(URL url)
            throws NoSuchAlgorithmException, KeyManagementException,
            IOException, NURSignException {
        // The host check runs before any proxy or authenticator state is touched, so a rejected
        // URL changes nothing.
        if (!checkUrl(url)) {
            throw new NURSignException(NURSignException.ExceptionTypes.NOT_VALID_URL);
        }
        String protocol = url.getProtocol();
        // The protocol match ignores case, so "HTTPS" also takes the TLS path.
        if (protocol.equalsIgnoreCase("https")) {
            return getHttpsUrlConnection(url);
        } else {
            return getHttpUrlConnection(url);
        }
    }

    /**
     * Matches the trimmed host by suffix, first against the built-in list, then against
     * allow_origins entries as written; for example "portal.minfin.kz" ends with ".minfin.kz" and
     * passes.
     */
    private static Boolean checkUrl(URL url) throws NURSignException {
        String host = url.getHost().trim();
        List<String> validHosts = Arrays.asList(".gov.kz", ".vendor.example", ".minfin.kz");
        for(String s: validHosts) {
            if (host.endsWith(s)) {
                return true;
            }
        }
        // This list is filled by PropertyUtil.init and is empty if that never ran or allow_origins
        // is blank.
        for (String s: PropertyUtil.getAllowOrigins()) {
            if (host.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A malformed URL or any other exception yields false instead of propagating.
     */
    public static Boolean checkUrl(String url) {
        try {
            return checkUrl(new URL(url));
        } catch (Exception e) {
            return false;
        }
    }

    public static HttpsURLConnection getHttpsUrlConnection(URL url)
            throws NoSuchAlgorithmException, KeyManagementException,
            IOException {
        if (!isConfigured){
           throw new IllegalStateException("ConnectionUtil not configured");
        }

        // A new TLSv1.2 context with the default key and trust managers (the null arguments)
        // becomes the default socket factory for all HttpsURLConnections opened afterwards, not
        // only this one.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        HttpsURLConnection connection = null;
        // Also JVM-wide, as in the plain HTTP path.
        setAuth();
        if (useProxy && host != null && ! host.isEmpty()) {
            setWebProxy(host, port);
        }
        if (isNTLM) { //NTLM
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
        } else { // BasicAuth or none
            connection = (HttpsURLConnection) url.openConnection();
        }
         return connection;
    }

    /**
     * Sets the same host for both http and https; the port is skipped only when null, so an empty
     * string is stored as is.
     */
    private static void setWebProxy(String hostName, String port) {
        if (hostName != null) {
            System.setProperty("http.proxyHost", hostName);
            System.setProperty("https.proxyHost", hostName);
            if (port != null) {
                System.setProperty("http.proxyPort", port);
                System.setProperty("https.proxyPort", port);
            }
        }
    }

    /**
     * Installs a new authenticator only when a login is set; otherwise any default authenticator
     * already installed stays in place.
     */
    private static void setAuth() {
        if (userName != null && ! userName.isEmpty()) {
            Authenticator.setDefault(new MyAuthenticator());
        }
    }

    /**
     * Reads the static login and password at callback time, so a later init changes the
     * credentials even for an authenticator installed earlier; it answers every authentication
     * request without checking who asks.
     */
    static class MyAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, userPassword.toCharArray());
        }
    }

}
