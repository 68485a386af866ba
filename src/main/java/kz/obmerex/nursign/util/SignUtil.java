/*
 * Provides the signing operations built on the Kalkan provider: finding connected hardware tokens,
 * picking a key container, describing its certificate, and producing CMS/CAdES and XML signatures,
 * with optional timestamps. Callers usually go through getContainer, then createCertificateDetail,
 * then one of the signing methods. The signing methods get a SignDataItem carrying that
 * CertificateDetail and the password. Each one reopens the keystore from the detail's storage name
 * and path, and uses the detail's serial number, which holds the key id, as the key alias.
 * Failures reach the caller as NURSignException with a type, and password failures are reported as
 * WRONG_PASSWORD.
 */
package kz.obmerex.nursign.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;
import javax.swing.JFrame;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.cert.CertificateDetail;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.GUIFabric;
import kz.obmerex.nursign.gui.SelectContainerDialog;
import kz.obmerex.nursign.gui.filechooser.FileChooserDialog;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.asn1.cms.CMSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerId;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.TSPUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.gov.pki.reference.TSAPolicy;

import org.json.JSONObject;

/**
 * Holds no instance fields, so instances share nothing except the public static storage-name
 * fields below.
 */
public class SignUtil {

    public static final String NONE = "NONE";

    public static final String WRONG_PASSWORD = "WRONG_PASSWORD";

    /**
     * These names are passed to Storage.get. They are not final, so reassigning one changes which
     * storage getActiveTokens probes. PKCS12 is not among the names that getActiveTokens probes.
     */
    public static String PKCS12 = "PKCS12";
    public static String KAZTOKEN = "AKKaztokenStore";
    public static String CERTIFICATION = "AKKZIDCardStore";
    public static String ETOKEN = "AKEToken72KStore";
    public static  String JACARTA = "AKJaCartaStore";
    public static  String ETOKEN_5110 = "AKEToken5110Store";
    public static  String AKEY = "AKAKEYStore";


    /**
     * Asks the TSA to timestamp the signer's signature value rather than the signed content. It
     * returns a copy of the signer whose unsigned attribute table holds only that timestamp token.
     */
    private static SignerInformation addTimestampToken(SignerInformation signerInfo, KalkanHashAlgorithm hashAlg, TSAPolicy policy, KNCAServiceRequestMethod method, Provider provider) throws CMSException,
            CertStoreException, CertificateExpiredException, NoSuchAlgorithmException, IOException, CertificateNotYetValidException,
            NoSuchProviderException, TSPException, ProviderUtilException {
        // The signature bytes are what gets timestamped, so this must run after the CMS has been
        // generated.
        byte[] signature = signerInfo.getSignature();
        TimeStampResponse response = TSPUtil.getTimeStampResponse(signature, hashAlg,policy, method, provider);
        Hashtable<DERObjectIdentifier, Attribute> uht = new Hashtable<DERObjectIdentifier, Attribute>();
        // The token's DER encoding is parsed back into an ASN.1 object so it can be wrapped in a
        // DERSet as the attribute value.
        ASN1InputStream asn1InputStream = new ASN1InputStream(response.getTimeStampToken().getEncoded());
        Attribute tstAttr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(asn1InputStream.readObject()));
        uht.put(tstAttr.getAttrType(), tstAttr);
        asn1InputStream.close();
        AttributeTable uAttrTable = new AttributeTable(uht);
        // The table built above holds only the timestamp attribute, so the returned signer carries
        // just that one unsigned attribute.
        return SignerInformation.replaceUnsignedAttributes(signerInfo, uAttrTable);
    }

    /**
     * Получает список из активных хранилищ
     */
    public List<String> getActiveTokens(){
        // Checks each token storage in the array's fixed order, so the result keeps that order.
        // The list is empty, never null, when no token is found.
        List<String> tokens = new ArrayList<>();
        String[] tokensNames = {KAZTOKEN, CERTIFICATION, ETOKEN, JACARTA, ETOKEN_5110, AKEY};
        for (int i = 0, length = tokensNames.length; i < length; i++ ){
            try {
                // A storage counts as active only when it reports at least one slot.
                if (!KeyStoreUtil.loadSlotList(getStorageByName(tokensNames[i])).isEmpty()){
                    tokens.add(tokensNames[i]);
                }
            }catch (Exception e){
                // Any failure while probing a storage, such as an unknown name or a card error,
                // excludes that storage but does not stop the loop.
                continue;
            }
        }
        return tokens;
    }

    /**Получает хранилище
     *
     * @param storageName наименновение хранилища
     * @return хранилище
     * @throws NURSignException если не удалось получить хранилище
     */
    private Storage getStorageByName(String storageName) throws NURSignException {
        // A null or blank name is rejected before lookup. Trimming is used only for this check;
        // the untrimmed name is what gets looked up.
        if (storageName == null || storageName.trim().isEmpty()){
            throw new NURSignException(NURSignException.ExceptionTypes.EMPTY_STORAGE_NAME);
        }

        // Storage.get returning null means the name matches no known storage, and this is reported
        // as UNKNOW_STORAGE.
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            throw new NURSignException(NURSignException.ExceptionTypes.UNKNOW_STORAGE);
        }

        return storage;
    }

    /**
     * Получает контейнер с которым требуется работать
     * @param storageName наименновение хранилища
     * @return контейнер
     * @throws NURSignException если при доступе к токену произошла ошибка
     */
    public String getContainer(String storageName) throws NURSignException {

        Storage storage = getStorageByName(storageName);
        String container = null ;
        // Token storages return a slot name from the card; every other storage returns a file path
        // chosen by the user.
        if (storage.isToken()) {
            try{
                List<String> tokenContainers = KeyStoreUtil.loadSlotList(storage);
                if (tokenContainers == null || tokenContainers.isEmpty()){
                    //Контейнера не нашли
                    throw  new NURSignException(NURSignException.ExceptionTypes.SELECT_CERT_ERROR);
                } else if (tokenContainers.size()>1) {
                    // With several slots the user picks one in a dialog. The selection is read
                    // once setVisible returns.
                    SelectContainerDialog dialog = GUIFabric.getSelectContainerDialog();
                    dialog.setDialogTitle("form.containerselect.title");
                    dialog.setValues(tokenContainers);
                    dialog.setVisible(true);
                    // The dialog was filled with slot name strings, so the selected value is cast
                    // back to String.
                    container = (String) dialog.getSelectedValue();
                } else {
                    container = tokenContainers.get(0);
                }
            } catch (CardException | ProviderUtilException | KalkanException e) {
                throw new NURSignException(NURSignException.ExceptionTypes.SELECT_CERT_ERROR,e);
            }
        }else {
            // File-based storage opens the file chooser filtered to P12, starting from an empty
            // directory. Cancelling throws CANCEL.
            container = chooseFile("P12", "");
        }
        return container;
    }


    /**Создает обьект хранящий информацию о сертификате
     *
     * @param storageName наименнование хранилища сертификата
     * @param container контейнер с сертификатом
     * @param password пароль контейнера
     * @return информация о сертификате
     * @throws NURSignException если возникает ошибка при выборе сертификата
     */
    public CertificateDetail createCertificateDetail(String storageName, String container,String password) throws NURSignException {
        // Opening the container with the password can also ask the user to choose a key when the
        // container holds several.
        KeyStoreEntry entry = getKeystoreEntry(storageName, container, password);
        // A null entry is reported as CANCEL rather than as a parsing error.
        if (entry == null) throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
        BundleLog.LOG.debug(entry.getKeyId());
        return createCertificateDetail(entry, storageName, container);
    }


    /**Устанавливает из сертификата различные параметры
     *
     * @param entry прочитанный сертификат
     * @return созданный обьект с информацией о сертификате
     * @throws NURSignException если невозможно распарсить сертификат
     */
    private CertificateDetail createCertificateDetail(KeyStoreEntry entry, String storageName, String container) throws NURSignException {
        // Fills the detail from the certificate's subject and validity dates. Any failure while
        // reading them becomes CERTIFICATE_PARSING_ERROR with the cause attached.
        CertificateDetail certificateDetail = new CertificateDetail();
        try {
            // Subject attributes map onto fields as CN to user name, SERIALNUMBER to IIN, OU to
            // BIN, O to organisation name and E to email.
            Map<String, String> dNS = getDNs(entry);
            certificateDetail.setUserName(dNS.get("CN"));
            certificateDetail.setIin(dNS.get("SERIALNUMBER"));
            certificateDetail.setBin(dNS.get("OU"));
            certificateDetail.setOrgName(dNS.get("O"));
            certificateDetail.setEmail(dNS.get("E"));
            // Both dates are formatted in the JVM's default time zone, for example 01.02.2024
            // 09:05:00.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            certificateDetail.setDateTo(sdf.format(entry.getX509Certificate().getNotAfter()));
            certificateDetail.setDateFrom(sdf.format(entry.getX509Certificate().getNotBefore()));
            // The key id is stored as the serial number. The signing methods later use it as the
            // key alias, and getKeystoreEntry uses it to find the chosen entry.
            certificateDetail.setSerialNumber(entry.getKeyId());
            certificateDetail.setPath(container);
            // The type string comes from getCertType, so it is one of S, A, SA or empty.
            certificateDetail.setType(getCertType(entry.getX509Certificate()));
        }catch (ProviderUtilException | CertificateParsingException | IOException e){
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR,e);
        }catch (Exception e){
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR,e);
        }

        certificateDetail.setStorageName(storageName);
        return certificateDetail;
    }

    /**
     * Builds a type code from the certificate's KNCA types: S for signature, then A for
     * authentication. A certificate with both gives SA, and one with neither gives an empty
     * string.
     */
    private String getCertType(X509Certificate certificate) throws ProviderUtilException, CertificateParsingException, IOException {
        Set<KNCACertificateType> types = X509Util.getKNCACertificateType(certificate);
        StringBuilder sb = new StringBuilder();
        if(types.contains(KNCACertificateType.SIGNATURE)){
            sb.append("S");
        }
        if (types.contains(KNCACertificateType.AUTHENTICATION)) {
            sb.append("A");
        }
        return sb.toString();
    }
   /**
    * Получает необходимые данные сертификата
    */
    public Map<String, String> getDNs(KeyStoreEntry entry) {
        // Maps each subject attribute OID to the short key used in the result. The result
        // therefore always has exactly these five keys: CN, SERIALNUMBER, OU, O and E.
        Map<DERObjectIdentifier, String> oidMap = new HashMap<>();
        oidMap.put(X509Name.CN, "CN");
        oidMap.put(X509Name.SERIALNUMBER, "SERIALNUMBER");
        oidMap.put(X509Name.OU, "OU");
        oidMap.put(X509Name.O, "O");
        oidMap.put(X509Name.E, "E");
        Set<DERObjectIdentifier> oidKeys = oidMap.keySet();
        String oidValue = null;
        Map<String, String> sNs = new HashMap<>();
        for (DERObjectIdentifier oid : oidKeys) {
            // Takes only the first value (index 0) of each attribute from the subject DN. Any
            // further values of the same attribute are ignored.
            oidValue = X509Util.getRdn(X509Util.getSubjectDN(entry.getX509Certificate()), oid, 0);
            sNs.put(oidMap.get(oid), oidValue);
        }
        return sNs;
    }

    /**
     * Получает запись хранилища ключей с выбранным сертификатом
     *
     * @param storageName имя хранилища
     * @param container   контейнера с ключом
     * @param password    пароль контейнера
     * @return запись хранилища ключей с выбранным сертификатом
     * @throws NURSignException если возникает ошибка при пасинге сертификата
     */
    private KeyStoreEntry getKeystoreEntry(String storageName, String container, String password) throws NURSignException {
        // Stays null only if the user's selection cannot be matched to an entry.
        KeyStoreEntry res = null;
        try {
            Storage storage = getStorageByName(storageName);
            // Passes null for the third argument and the container's password. Password failures
            // come back either as UnrecoverableKeyException or as a ProviderUtilException with a
            // wrong-password code, and both are handled below.
            final Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(storage, container, null,
                    password.toCharArray(), BundleProvider.KALKAN.getProvider());
            List<KeyStoreEntry> entryList = new ArrayList<>(entries.size());
            entryList.addAll(entries.values());
            // An empty container is reported as a parsing error, not a missing key.
            if (entryList.isEmpty()) {
                throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR);
            } else if (entryList.size() > 1) {
                List<CertificateDetail> values = new ArrayList<>();
                // Builds one detail per entry for the selection dialog. An entry whose certificate
                // fails to parse is printed to stderr and left out of the list, not shown to the
                // user.
                entries.forEach((k, v) -> {
                    try {
                        CertificateDetail certificateDetail = createCertificateDetail(v, storageName, container);
                        values.add(certificateDetail);
                    } catch (NURSignException e1) {
                        e1.printStackTrace();
                    }
                });
                            SelectContainerDialog dialog = GUIFabric.getSelectContainerDialog();
                            dialog.setDialogTitle("form.keyselect.title");
                            dialog.setValues(values);
                            dialog.setVisible(true);
                CertificateDetail certificateDetail = (CertificateDetail) dialog.getSelectedValue();
                // The chosen detail's serial number is the entry's key id. The lookup therefore
                // finds the entry only when the map is keyed by key id.
                res = entries.get(certificateDetail.getSerialNumber());
            } else {
                res = entryList.get(0);
            }
        }catch ( IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException |KeyStoreException e ){
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR,e);
        }catch (UnrecoverableKeyException e){
            // Wrong-password errors are rethrown without their cause, so callers can tell them
            // apart by type alone.
            throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
        }catch(ProviderUtilException e){
            // Only the WRONG_KEYSTORE_PASSWORD code maps to WRONG_PASSWORD. Every other provider
            // error becomes CERTIFICATE_PARSING_ERROR with its cause attached.
            if(e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)){
                throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
            }
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR,e);
        }
        return res;
    }

    /**
     * Открывает диалог для выбора файла
     *
     * @param fileExt  расширение файла
     * @param curDir    стартовая папка
     * @return строковое представление пути к выбранному файлу
     * @throws NURSignException если пользователь отменил выбор файла
     */
    public String chooseFile(String fileExt, String curDir) throws NURSignException {
        // Each call creates a new hidden JFrame to act as the dialog's parent.
        FileChooserDialog dialog = new FileChooserDialog(new JFrame(), fileExt, curDir);
        String path = dialog.getSelectedFilePath();
        // A null path means the dialog was closed without choosing a file.
        if (path == null) {
            throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
        }
        return path;
    }

    /**
     * Формирует CMS из хэша
     */
    public   String createCMSFromHash(String sData, KeyStore keyStore,
                                       String alias, String password, KalkanHashAlgorithm hashAlg, TSAPolicy policy,KNCAServiceRequestMethod method) throws
            UnrecoverableKeyException,
            NoSuchAlgorithmException,
            KeyStoreException,
            CertStoreException,
            CMSException,
            NoSuchProviderException,
            InvalidAlgorithmParameterException,
            IOException, ProviderUtilException, TSPException, CertificateExpiredException, CertificateNotYetValidException {


        // sData is a hex string of a digest that was computed beforehand; the content itself is
        // never seen here. A verifier recomputes the content digest with algId and compares it
        // with this value, so the hex must be a digest made with that algorithm.
        byte[] data = Hex.decode(sData.getBytes("ASCII"));
        String algId = "";
        // The keystore type has to be a known storage name, because it decides how the certificate
        // chain is read.
        Storage storage = Storage.get(keyStore.getType());
        Certificate[] chain = null;
        // For tokens only the end certificate is embedded. For file keystores the whole stored
        // chain is embedded.
        if (storage.isToken()) {
            chain = new Certificate[]{keyStore.getCertificate(alias)};
        } else {
            chain = keyStore.getCertificateChain(alias);
        }
        X509Certificate certificate = (X509Certificate) chain[0];

        // The digest algorithm follows the certificate's own signature algorithm. For example, a
        // certificate signed with sha256WithRSAEncryption gets DIGEST_SHA256 even when hashAlg is
        // SHA1, and hashAlg is then used only for the timestamp request.
        if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            algId = CMSSignedGenerator.DIGEST_SHA1;
        } else if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            algId = CMSSignedGenerator.DIGEST_SHA256;
        } else if (certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            algId = CMSSignedGenerator.DIGEST_GOST34311_95;
        } else if (certificate.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
            algId = CMSSignedGenerator.DIGEST_GOST3411_GT;
        }

        // The same password that opened the keystore unlocks the private key under the given
        // alias.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        algId = algId.trim();
        // If no OID matched, the caller's hash algorithm is used as the digest identifier instead.
        if (algId.equals("")) {
            algId = hashAlg.getOid();
        }

        // The precomputed digest goes straight in as the messageDigest signed attribute, with
        // contentType set to data. The signature therefore covers these attributes and not any
        // content bytes.
        Attribute attr = new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(data)));
        Attribute attrContentType = new Attribute(CMSAttributes.contentType,
                new DERSet(CMSObjectIdentifiers.data));
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(attr);
        vector.add(attrContentType);
        // Builds a Collection CertStore from the chain so the generator embeds those certificates
        // in the CMS.
        CertStore certStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain)),
                BundleProvider.KALKAN.getProvider());
        gen.addSigner(privateKey, certificate, algId, new AttributeTable(vector), null);
        gen.addCertificatesAndCRLs(certStore);
        // Passes null content and false for encapsulation, so the result is a detached signature
        // that carries no data.
        CMSSignedData signedData = gen.generate(CMSSignedDataGenerator.DATA, (byte[]) null, false, BundleProvider.KALKAN.getProvider().getName());

        // A timestamp is added only when all three of policy, method and hashAlg are given.
        // signMultiHash always passes a method and a hash algorithm, so there it depends only on
        // the policy.
        if ((policy != null) && (method != null) && (hashAlg != null)) {
            SignerId selector = new SignerId();
            selector.setSerialNumber(certificate.getSerialNumber());
            selector.setIssuer(certificate.getIssuerX500Principal());
            // Finds this signer by the issuer and serial number of the signing certificate. It is
            // removed and replaced by its timestamped copy below.
            SignerInformation signerInfo = (SignerInformation) signedData.getSignerInfos().get(selector);
            Collection<SignerInformation> signerInfos = (Collection<SignerInformation>) signedData.getSignerInfos().getSigners();
            signerInfos.remove(signerInfo);
            signerInfos.add(addTimestampToken(signerInfo, hashAlg, policy, method, BundleProvider.KALKAN.getProvider()));
            SignerInformationStore signerInformationStore = new SignerInformationStore(signerInfos);
            // replaceSigners builds new signed data holding the updated signer information.
            signedData = CMSSignedData.replaceSigners(signedData, signerInformationStore);
        }
        byte[] signedDataEncoded = signedData.getEncoded();
        // Returns the DER encoding of the whole CMS as standard Base64.
        return Base64.getEncoder().encodeToString(signedDataEncoded);
    }

    /**
     * Создает Cades подпись
     *
     * @param dataItem обьект с входными данными
     * @return CMS
     * @throws NURSignException если не удалось создать подпись
     */
    public String createCAdES( SignDataItem dataItem) throws NURSignException {
        // The certificate detail must already carry the storage name, the path and the key id
        // chosen earlier.
        CertificateDetail detail = dataItem.getCertificateDetail();
        Storage storage = getStorageByName(detail.getStorageName());
        String result = null;
        // The timestamp is on when isTimestamp is missing. Only an explicit false turns it off,
        // and then a null TSA policy is passed.
        boolean hasTimeStamp = dataItem.getRequestJson().optBoolean("isTimestamp", true);
        TSAPolicy tsaPolicy = hasTimeStamp ? TSAPolicy.TSA_RSA : null;
        BundleLog.LOG.info("hasTimeStamp = " + hasTimeStamp);
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, detail.getPath(), dataItem.getPassword().toCharArray(), BundleProvider.KALKAN.getProvider());
            // The Base64 input is decoded before signing, so the raw bytes are signed with
            // SHA-256. The detail's serial number serves as the alias.
            CMSSignedData cmsSignedData = CMSUtil.createCAdES(keyStore, detail.getSerialNumber(), dataItem.getPassword().toCharArray(), Base64.getDecoder().decode(dataItem.getBase64dataToSign()), false, KalkanHashAlgorithm.HASH_SHA256, tsaPolicy, KNCAServiceRequestMethod.GET, BundleProvider.KALKAN.getProvider());
            result = Base64.getEncoder().encodeToString(cmsSignedData.getEncoded());
        }catch ( UnrecoverableKeyException e){
            throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
        }
        catch(ProviderUtilException e){
            if(e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)){
                throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
            }
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR, e );
        }
        catch (Exception e){
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR, e );
        }
        return result;
    }

    /**
     * Формирует CMS из хэш
     */
    public JSONObject signMultiHash(SignDataItem dataItem) throws NURSignException {
        // Expects request JSON such as {"data":{"a":"<hex digest>"}}. The response uses the same
        // keys, each mapped to a Base64 CMS, for example {"a":"<base64>"}.
        JSONObject request = dataItem.getRequestJson().getJSONObject("data");
        boolean hasTimeStamp = dataItem.getRequestJson().optBoolean("isTimestamp", true);
        TSAPolicy tsaPolicy = hasTimeStamp ? TSAPolicy.TSA_RSA : null;
        BundleLog.LOG.info("hasTimeStamp = " + hasTimeStamp);
        // The keystore is opened once and reused for every hash in the request.
        Iterator<String> it = request.keys();
        CertificateDetail detail = dataItem.getCertificateDetail();
        Storage storage = getStorageByName(detail.getStorageName());
        JSONObject response = new JSONObject();
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, detail.getPath(), dataItem.getPassword().toCharArray(), BundleProvider.KALKAN.getProvider());
            while (it.hasNext()) {
                String key = it.next();
                BundleLog.LOG.debug((String) request.get(key));
               // Each value must be a JSON string holding a hex digest; any other value fails the
               // cast. When isTimestamp is false the policy is null, so no timestamp is added.
               String sign = createCMSFromHash((String) request.get(key), keyStore, detail.getSerialNumber(), dataItem.getPassword(), KalkanHashAlgorithm.HASH_SHA256, tsaPolicy, KNCAServiceRequestMethod.GET);
                response.put(key,sign);
            }
        } catch (Exception e) {
            BundleLog.LOG.error("signMultiHash",e);
            throw new NURSignException(NURSignException.ExceptionTypes.CREATE_CMS_ERROR, e);
        }
        return response;
    }


    /**
     *  Подписывает несколько данных
     */
    public JSONObject signMultiText(SignDataItem dataItem) throws NURSignException {
        // Same request and response shape as signMultiHash, but each value is text to be signed
        // rather than a digest.
        JSONObject request = dataItem.getRequestJson().getJSONObject("data");
        Iterator<String> it = request.keys();
        CertificateDetail detail = dataItem.getCertificateDetail();
        Storage storage = getStorageByName(detail.getStorageName());
        JSONObject response = new JSONObject();
        CMSSignedData cmsSignedData = null;
        boolean hasTimeStamp = dataItem.getRequestJson().optBoolean("isTimestamp", true);
        TSAPolicy tsaPolicy = hasTimeStamp ? TSAPolicy.TSA_RSA : null;
        BundleLog.LOG.info("hasTimeStamp = " + hasTimeStamp);
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, detail.getPath(), dataItem.getPassword().toCharArray(), BundleProvider.KALKAN.getProvider());
            while (it.hasNext()) {
                String key = it.next();
                // optString turns a non-string value into its string form. The text is then
                // encoded as UTF-8 and signed as those bytes.
                byte[] utf8String = request.optString(key).getBytes("UTF-8");
                cmsSignedData = CMSUtil.createCAdES(keyStore, detail.getSerialNumber(), dataItem.getPassword().toCharArray(), utf8String, false, KalkanHashAlgorithm.HASH_SHA256, tsaPolicy, KNCAServiceRequestMethod.GET, BundleProvider.KALKAN.getProvider());
                response.put(key, Base64.getEncoder().encodeToString(cmsSignedData.getEncoded()));
            }
        } catch (Exception e) {
            // A failure on any entry aborts the batch, and no partial response is returned.
            throw new NURSignException(NURSignException.ExceptionTypes.CREATE_CMS_ERROR, e);
        }
        return response;
    }


    /**
     * Получает base64 файла
     *
     * @return  base64 файла
     */
    public byte[] getBase64FromFile(String filePath) throws NURSignException {
    try {
        // The whole file is read into memory.
        Path path = Paths.get(filePath);
        byte[] fileBytes = Files.readAllBytes(path);
        // Returns the Base64 text as bytes rather than as a String.
        return Base64.getEncoder().encode(fileBytes);
    } catch (IOException e) {
        // Every read failure, not only a missing file, is reported as FILE_NOT_FOUND.
        throw new NURSignException(NURSignException.ExceptionTypes.FILE_NOT_FOUND, e);
    }
}

    /**
     * Получает хэш для BASE64 данных
     * @param hashAlg алгоритм
     * @return хэш
     * @throws NURSignException если не удалось вычислить хэш
     */
    public String getHash(SignDataItem dataItem, String hashAlg) throws NURSignException {
        try {
            // hashAlg is a JCA algorithm name looked up among the installed providers. An unknown
            // name ends up as GET_HASH_FAILED.
            MessageDigest md = MessageDigest.getInstance(hashAlg);
            md.reset();
            // Digests the value exactly as getBase64dataToSign returns it, without decoding it
            // first.
            md.update(dataItem.getBase64dataToSign());
            return Hex.encodeStr(md.digest());
        } catch (Exception e) {
            throw new NURSignException(NURSignException.ExceptionTypes.GET_HASH_FAILED, e);
        }
    }


    /**
     * Подписывает xml
     *
     * @param dataItem обьект с входными данными
     * @return подписанный xml
     * @throws NURSignException если не удалось подписать xml
     */
    public String signXml(SignDataItem dataItem) throws NURSignException {
        String xml = dataItem.getXml();
        CertificateDetail detail = dataItem.getCertificateDetail();
        Storage storage = getStorageByName(detail.getStorageName());
        try {
            // The keystore is opened from the stored path with the item's password, and the same
            // password unlocks the key.
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, detail.getPath(), dataItem.getPassword().toCharArray(), BundleProvider.KALKAN.getProvider());
           // The detail's serial number serves as the key alias, and two empty strings are passed
           // as further arguments.
           return XMLUtil.createXmlSignature(xml,keyStore,detail.getSerialNumber(),dataItem.getPassword().toCharArray(),"","",BundleProvider.KALKAN.getProvider());
        }catch ( UnrecoverableKeyException e){
            e.printStackTrace();
            throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
        }
        catch(ProviderUtilException e){
            if(e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)){
                throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
            }
            throw new NURSignException(NURSignException.ExceptionTypes.CERTIFICATE_PARSING_ERROR, e );
        }
        catch (Exception e) {
            // Failures other than password and provider errors are reported as SIGN_XML_FAILED.
            throw new NURSignException(NURSignException.ExceptionTypes.SIGN_XML_FAILED, e);
        }

    }







}
