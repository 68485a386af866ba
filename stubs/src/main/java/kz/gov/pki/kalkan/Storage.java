// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan;

/** Key storages: a PKCS#12 file, or a hardware token (tokens are not rebuilt by the stand-in). */
public enum Storage {
    PKCS12("PKCS12", false),
    KAZTOKEN("AKKaztokenStore", true),
    KZIDCARD("AKKZIDCardStore", true),
    ETOKEN_72K("AKEToken72KStore", true),
    JACARTA("AKJaCartaStore", true),
    ETOKEN_5110("AKEToken5110Store", true),
    AKEY("AKAKEYStore", true);

    private final String name;
    private final boolean token;

    Storage(String name, boolean token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public boolean isToken() {
        return token;
    }

    /**
     * The storage with this name, or null. Also takes a KeyStore type: "PKCS12" in any case, and
     * PKCS#12 variants such as "PKCS12-DEF", give PKCS12.
     */
    public static Storage get(String name) {
        if (name == null) {
            return null;
        }
        for (Storage s : values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        if (name.toUpperCase(java.util.Locale.ROOT).startsWith("PKCS12")) {
            return PKCS12;
        }
        return null;
    }
}
