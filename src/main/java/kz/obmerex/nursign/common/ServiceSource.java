/*
 * Holds static state for choosing a key: a list of available token slots and a set of key entries
 * loaded from storages, both filled from a static initializer. checkTokens rebuilds the token list
 * by probing each token storage type for slots, skipping types that already have a loaded entry,
 * and then appends one PKCS12 file item. Both parse methods open a storage with a password through
 * KeyStoreUtil, add the resulting KeyEntry objects to the set, mark one as current and refresh the
 * token list. The current entry is tracked by a flag on each KeyEntry, not by a separate field.
 */
package kz.obmerex.nursign.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.util.GUITools;
import kz.obmerex.nursign.model.KeyEntry;
import kz.obmerex.nursign.model.TokenDetail;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class ServiceSource {

	/**
	 * getTokens returns this list itself, and checkTokens clears and refills it in place, so
	 * anyone holding the reference sees each refresh.
	 */
	private static final List<TokenDetail> tokens = new ArrayList<TokenDetail>();
	/**
	 * A HashSet, so an entry equal to one already present, by KeyEntry's own equality, is not
	 * added a second time.
	 */
	private static final Set<KeyEntry> entries = new HashSet<KeyEntry>();

	static {
		// Runs once, when the class is first used, so the token list is probed before any caller
		// can read it.
		BundleLog.LOG.info("Init ServiceStorage");
		init();
	}

	private static void init() {
		checkTokens();
	}

	private static void checkTokens() {
		BundleLog.LOG.info("check existing tokens");
		List<Storage> existsStorages = new ArrayList<Storage>();
		// Collects each token storage type that already contributes a loaded entry; the contains
		// check keeps each type listed once.
		entries.stream().filter(e -> e.getStorage().isToken()).forEach(e -> {
			if (!existsStorages.contains(e.getStorage())) {
				existsStorages.add(e.getStorage());
			}
		});
		tokens.clear();
		for (Storage storage : Storage.values()) {
			// Example: once a key from one token type is loaded, that type is not probed again and
			// its slots drop out of the list, while other token types are still queried.
			if (storage.isToken() && !existsStorages.contains(storage)) {
				try {
					List<String> slotList = KeyStoreUtil.loadSlotList(storage);
					if (slotList.size() > 0) {
						slotList.forEach(terminalName -> tokens.add(new TokenDetail(storage, terminalName)));
					}
				} catch (CardException e) {
					// A card error for one storage is only logged, and the loop moves on to the
					// next storage type.
					BundleLog.LOG.info("On check storage error ->>>>>> " + e.getMessage());
				} catch (ProviderUtilException | KalkanException e) {
					BundleLog.LOG.error("LoadSlotList error", e);
				}
			}
		}

		// add pkcs12
		tokens.add(getPKCS12Token());
		// The PKCS12 item is added after the token slots, so it is the last element and is
		// included in the logged count.
		BundleLog.LOG.info("tokens COUNT = " + tokens.size());
	}

	private static TokenDetail getPKCS12Token() {
		// The entry name starts as a localized label; MainDialog replaces it with the chosen file
		// path before the storage is opened.
		return new TokenDetail(Storage.PKCS12,
				GUITools.getResourceBundle().getString("form.main_dialog.select_certificate"));
	}

	public static KeyEntry getPKCS12KeyEntry(TokenDetail tokenDetail, char[] pass) throws NURSignException {
		KeyEntry result = null;
		try {
			Map<String, KeyStoreEntry> keyStoreEntryMap = KeyStoreUtil.getKeyStoreEntries(tokenDetail.getStorage(),
					tokenDetail.getEntryName(), null, pass, BundleProvider.KALKANCRYPT.getProvider());
			// Only the first alias in the map is used; an empty map makes next() throw, and the
			// generic catch below then yields a null result.
			String alias = keyStoreEntryMap.keySet().iterator().next();
			result = new KeyEntry(keyStoreEntryMap.get(alias), tokenDetail);
			entries.add(result);
			setCurrentKeyEntry(result);
		} catch (ProviderUtilException e) {
			// Only a wrong password reaches the caller as an exception; other provider error codes
			// leave the result null.
			if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
				throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
			}
		} catch (Exception e) {
			BundleLog.LOG.error("Extract keys error", e);
			result = null;
		}
		// Runs whether or not loading succeeded, so the token list reflects any newly loaded
		// storage.
		checkTokens();
		return result;
	}

	public static List<KeyEntry> parseTokenStorage(TokenDetail tokenDetail, char[] pass) throws NURSignException {
		try {
			List<KeyEntry> entryList = new ArrayList<KeyEntry>(2);
			Map<String, KeyStoreEntry> keyStoreEntries = KeyStoreUtil.getKeyStoreEntries(tokenDetail.getStorage(),
					tokenDetail.getEntryName(), null, pass, BundleProvider.KALKANCRYPT.getProvider());
			// If the storage yields exactly one entry, that entry becomes current. Otherwise each
			// RSA entry is made current in turn, so the last RSA entry iterated wins. With no RSA
			// entry, the earlier selection stays.
			boolean isCurrent = keyStoreEntries.values().size() == 1;
			for (KeyStoreEntry keyStoreEntry : keyStoreEntries.values()) {
				KeyEntry keyEntry = new KeyEntry(keyStoreEntry, tokenDetail);
				entries.add(keyEntry);
				entryList.add(keyEntry);
				if (isCurrent || keyEntry.getAlgorithm().equals("RSA")) {
					setCurrentKeyEntry(keyEntry);
				}
			}
			// Reached only on success; an exception skips the refresh.
			checkTokens();
			return entryList;
		} catch (ProviderUtilException e) {
			if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
				throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
			} else {
				throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR);
			}
		} catch (Exception e) {
			BundleLog.LOG.error("parse token error", e);
			throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR);
		}
	}

	public static void setCurrentKeyEntry(KeyEntry keyEntry) {
		// Clears the flag on every other entry, so at most one entry is current; passing an entry
		// not in the set clears them all.
		entries.forEach(e -> {
			if (e.equals(keyEntry))
				e.setCurrent(true);
			else
				e.setCurrent(false);
		});
		BundleLog.LOG.debug("selected keyEntry is: ");
		BundleLog.LOG.debug(keyEntry.toString());
	}

	public static KeyEntry getSelectedKeyEntry() {
		// Returns the first flagged entry in hash order, or null if none is flagged, for example
		// before any storage is opened or after the current entry is removed.
		for (KeyEntry keyEntry : entries) {
			if (keyEntry.isCurrent()) {
				return keyEntry;
			}
		}
		return null;
	}

	public static void removeKeyEntry(KeyEntry keyEntry) {
		// The token list is not refreshed here, so this storage type stays off the list until
		// checkTokens runs again.
		entries.remove(keyEntry);
	}

	public static void addKeyEntry(KeyEntry keyEntry) {
		entries.add(keyEntry);
	}

	public static List<TokenDetail> getTokens() {
		BundleLog.LOG.info("get tokens");
		return tokens;
	}

	public static void removeToken(TokenDetail tokenDetail) {
		tokens.remove(tokenDetail);
	}

	public static Set<KeyEntry> getKeyEntries() {
		// Returns the live set, so later additions and removals show up for anyone holding it.
		return entries;
	}
}
