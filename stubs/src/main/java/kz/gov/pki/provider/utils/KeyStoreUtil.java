// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KeyStoreEntry;

/**
 * Key store access. Only PKCS#12 files are opened; hardware tokens are not rebuilt by the
 * stand-in (no device is ever found, and a token key store refuses to open).
 */
public final class KeyStoreUtil {

    private KeyStoreUtil() {
    }

    /**
     * The slots (terminal names) of a storage. PKCS12 has none. For a token storage this stand-in
     * always throws a plain CardException("no device attached"): no device layer exists here.
     */
    public static List<String> loadSlotList(Storage storage) throws CardException, ProviderUtilException, KalkanException {
        if (storage == null) {
            throw new KalkanException("no storage given");
        }
        if (!storage.isToken()) {
            return new ArrayList<>();
        }
        throw new CardException("no device attached");
    }

    /**
     * The private-key entries of a PKCS#12 file (container = its path), keyed by alias, each with
     * keyId = alias; alias null = all, else only that one (NO_SUCH_ALIAS when absent).
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, String alias, char[] password,
            Provider provider) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            KeyStoreException, UnrecoverableKeyException, ProviderUtilException {
        KeyStore ks = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String a : Collections.list(ks.aliases())) {
            if ((alias != null && !alias.equals(a)) || !ks.entryInstanceOf(a, KeyStore.PrivateKeyEntry.class)) {
                continue;
            }
            Certificate c = ks.getCertificate(a);
            X509Certificate cert = c instanceof X509Certificate ? (X509Certificate) c : null;
            entries.put(a, new KeyStoreEntry(a, cert == null ? null : cert.getPublicKey().getAlgorithm(), cert));
        }
        if (alias != null && entries.isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_SUCH_ALIAS, alias);
        }
        return entries;
    }

    /**
     * The loaded PKCS#12 key store at path (KeyStore type "PKCS12" of the given provider, or the
     * default one when null). A wrong password gives WRONG_KEYSTORE_PASSWORD, a token storage
     * TOKEN_NOT_SUPPORTED, anything else KEYSTORE_LOAD_FAILURE.
     */
    public static KeyStore getKeyStore(Storage storage, String path, char[] password, Provider provider) throws ProviderUtilException {
        if (storage == null || storage.isToken()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TOKEN_NOT_SUPPORTED, String.valueOf(storage == null ? null : storage.getName()));
        }
        if (path == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, "no key store file given");
        }
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, e);
        }
        try {
            KeyStore ks = provider != null ? KeyStore.getInstance("PKCS12", provider) : KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(content), password);
            return ks;
        } catch (IOException e) {
            if (isWrongPassword(e)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
            }
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, e);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | RuntimeException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, e);
        }
    }

    /** Key, certificate and chain of the alias; a wrong key password gives WRONG_KEYSTORE_PASSWORD. */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password) throws ProviderUtilException {
        try {
            return signingEntity(keyStore, alias, password);
        } catch (UnrecoverableKeyException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
        }
    }

    /** As getSigningEntity, but lets a wrong key password through as UnrecoverableKeyException. */
    static SigningEntity signingEntity(KeyStore keyStore, String alias, char[] password) throws UnrecoverableKeyException, ProviderUtilException {
        try {
            Key key = keyStore.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.NO_SUCH_ALIAS, String.valueOf(alias));
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                chain = new Certificate[] { keyStore.getCertificate(alias) };
            }
            X509Certificate[] x509 = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                if (!(chain[i] instanceof X509Certificate)) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, "no X.509 certificate for " + alias);
                }
                x509[i] = (X509Certificate) chain[i];
            }
            return new SigningEntity((PrivateKey) key, x509[0], x509);
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_FAILURE, e);
        }
    }

    /** PKCS#12 loaders report a bad password as an IOException: a failed MAC check or an undecryptable key. */
    private static boolean isWrongPassword(IOException e) {
        if (e.getCause() instanceof UnrecoverableKeyException) {
            return true;
        }
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return m.contains("password") || m.contains("mac invalid") || m.contains("mac verification");
    }
}
