/*
 * Wraps a key store entry together with the token it came from. When a certificate is present, it
 * precomputes display data: the organisation, the OU and SERIALNUMBER subject values, the validity
 * period, an out-of-validity flag and the certificate type. All parsing happens once in the
 * constructor, so the getters, tooltip and button text only read stored fields. Equality combines
 * the token, key id and certificate serial number, so entries with the same key id on different
 * tokens stay distinct in sets and maps.
 */
package kz.obmerex.nursign.model;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import kz.obmerex.nursign.gui.util.GUITools;
import kz.obmerex.nursign.utils.NurSignUtil;
import kz.obmerex.nursign.utils.SignUtil;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyEntry extends KeyStoreEntry {
  /**
   * Хранилище с контейнером
   */
  private TokenDetail tokenDetail;
  /**
   * Период действия сертификата
   */
  private String period;
  /**
   * Признак истечения срока действия
   */
  private boolean expired = false;
  /**
   * Признак текущего ключа
   */
  private boolean current = false;
  /**
   * Название организации
   */
  private String orgName;
  /**
   * Тип сертификата
   */
  private String certType;
  /**
   * Сообщение о типе сертификата
   */
  private String certTypeString;
  /**
   * БИН
   */
  private String bin;
  /**
   * ИИН
   */
  private String iin;

  public String getCertType() {
    return certType;

  }

  public String getTypeDescription() {
    return certTypeString;
  }

  /**
   * Copies the key id, algorithm and certificate from the given entry. With no certificate, every
   * derived field stays null and expired stays false.
   */
  public KeyEntry(KeyStoreEntry keyStoreEntry, TokenDetail tokenDetail) throws CertificateException, IOException, ProviderUtilException {
    super(keyStoreEntry.getKeyId(), keyStoreEntry.getAlgorithm(), keyStoreEntry.getX509Certificate());
    this.tokenDetail = tokenDetail;
    if ( getX509Certificate() != null ) {
      // Each RDN lookup reads index 0, which is the first occurrence of that attribute in the
      // subject DN.
      orgName = X509Util.getRdn(X509Util.getSubjectDN(getX509Certificate()), X509Name.O, 0);
      // The subject's OU value is what this class keeps and returns as the BIN.
      bin = X509Util.getRdn(X509Util.getSubjectDN(getX509Certificate()), X509Name.OU, 0);
      // The subject's SERIALNUMBER value is kept and returned as the IIN.
      iin= X509Util.getRdn(X509Util.getSubjectDN(getX509Certificate()), X509Name.SERIALNUMBER, 0);
      period = parseDateToString(getX509Certificate().getNotBefore()) + " - " + parseDateToString(getX509Certificate().getNotAfter());
      try {
        // checkValidity compares against the current time. A certificate that is not yet valid is
        // flagged exactly like an expired one.
        getX509Certificate().checkValidity();
      } catch (CertificateExpiredException | CertificateNotYetValidException e) {
        expired = true;
      }
      certType = SignUtil.getCertType(getX509Certificate());
      certTypeString = NurSignUtil.getCertTypeString(certType);
    }
  }

  public Storage getStorage() {
    // Like getContainer, this requires a non-null token detail, since it delegates directly to it.
    return tokenDetail.getStorage();
  }

  public String getContainer() {
    return tokenDetail.getEntryName();
  }

  /**
   * Возвращает строку дату.
   *
   * @param date - дата
   * @return дата в формате строки
   * dd.MM.yyyy (HH:mm)
   */
  private String parseDateToString(Date date) {
    // A null date gives a null string rather than an exception.
    if (date==null) return null;
    String pattern = "dd.MM.yyyy (HH:mm)";
    // A new formatter is built on every call because SimpleDateFormat instances are not
    // thread-safe, so none is shared.
    DateFormat df = new SimpleDateFormat(pattern);
    // Times are rendered in the Asia/Almaty zone regardless of the JVM default zone.
    df.setTimeZone(TimeZone.getTimeZone("Asia/Almaty"));
    return df.format(date);
  }

  public boolean isCurrent() {
    return current;
  }

  public void setCurrent(boolean current) {
    this.current = current;
  }

  /**
   * Возвращает текст для тултипа.
   *
   * @return текст для тултипа
   */
  public String getTooltip() {
    // Builds HTML for a Swing tooltip. Label texts come from the GUI resource bundle, and <br/>
    // separates the lines.
    final StringBuilder sb = new StringBuilder("<HTML>");
    final ResourceBundle b = GUITools.getResourceBundle();
    sb.append(b.getString("form.main_dialog.cert_type")).append(" : ").
            append(getTypeDescription()).append("(").
            append(getAlgorithm()).append(")<br/> ");
    // Without a certificate, only the type, algorithm and key id are available to show.
    if (getX509Certificate() == null) {
      sb.append("—").append("<br/>");
      sb.append("keyId : ").append(getKeyId());
    } else {
      sb.append(b.getString("form.main_dialog.owner_name")).
              append(getSubjectCn()).
              append("<br/>");
      sb.append(b.getString("form.main_dialog.cert_date")).append(period).append("<br/>");
      sb.append("keyId : ").append(getKeyId()).append("<br/>");
      sb.append(b.getString("form.main_dialog.serial_num")).append(getSerialNumber()).append("<br/>");
      sb.append(b.getString("form.main_dialog.org_name")).append(orgName).append("");
    }
    return sb.toString();
  }

  public String getBin() {
    return bin;
  }

  public String getIin() {
    return iin;
  }

  public String toButtonText() {
    // Produces HTML of the form CN(BIN : IIN) for a button label. The leading <HTML> tag makes
    // Swing render the text as HTML.
    final StringBuilder sb = new StringBuilder("<HTML>");
    sb.append(getSubjectCn()).
            append("(").
            append(getBin()).
            append(" : ").
            append(getIin()).
            append(")");
    return sb.toString();
  }


  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Yields "algorithm : CN:keyId<@>" for entries with a certificate and "algorithm : —:keyId"
    // otherwise.
    sb.append(getAlgorithm()).append(" : ");
    if (getX509Certificate() == null) {
      sb.append("—").append(":");
      sb.append(getKeyId());
    } else {
      sb.append(getSubjectCn()).
              append(":");
      sb.append(getKeyId()).
              append("<@>");
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    final KeyEntry that = (KeyEntry) obj;
    // Token, key id and serial number must all match, and hashCode is built from the same three
    // values so that the two stay consistent.
    return Objects.equals(tokenDetail, that.tokenDetail) &&
            Objects.equals(getKeyId(), that.getKeyId()) && Objects.equals(getSerialNumber(), that.getSerialNumber());
  }

  @Override
  public int hashCode() {
    return Objects.hash(tokenDetail, getKeyId(), getSerialNumber());
  }
}
