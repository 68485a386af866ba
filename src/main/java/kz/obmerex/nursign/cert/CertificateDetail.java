/*
 * Holds one certificate's subject fields, validity dates, key id, container path, type and storage
 * name as plain strings filled in through setters, and turns them into HTML text for a button
 * label and a tooltip. Identity rests on just three of those fields, so a list or set holds one
 * entry per key even when the owner, dates or organisation differ between copies, and equals and
 * hashCode agree with each other.
 */
package kz.obmerex.nursign.cert;

import java.util.Objects;
import java.util.ResourceBundle;

import kz.obmerex.nursign.gui.util.GUITools;

/**
 * A remembered certificate: its subject fields, validity, key id (serialNumber), the container it
 * lives in (path) and the storage name. Two details are the same key when key id, path and storage
 * match.
 */
public class CertificateDetail {
    private String userName;
    private String iin;
    private String bin;
    private String orgName;
    private String email;
    private String dateFrom;
    private String dateTo;
    private String serialNumber;
    private String path;
    private String type;
    private String storageName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStorageName() {
        return storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    /**
     * The <HTML> prefix makes a Swing button render the text as HTML. Null fields print as the
     * word null: a detail with only userName "A" set gives "<HTML>A(null : null)".
     */
    public String toButtonText() {
        return "<HTML>" + userName + "(" + bin + " : " + iin + ")";
    }

    /**
     * Tooltip text with the certificate's details.
     */
    public String getDescription() {
        // The bundle is fetched on every call, so a changed lang setting shows in the next
        // tooltip. Each label key must exist in that bundle, or getString throws
        // MissingResourceException.
        ResourceBundle b = GUITools.getResourceBundle();
        return "<HTML>" + b.getString("form.main_dialog.owner_name") + userName + "<br/>"
                + b.getString("form.main_dialog.cert_date") + dateFrom + " - " + dateTo + "<br/>"
                + b.getString("form.main_dialog.serial_num") + serialNumber + "<br/>"
                + b.getString("form.main_dialog.org_name") + orgName + "<br/>" + email;
    }

    /**
     * Delegating here means any component that renders the object through toString shows the same
     * text as its button.
     */
    @Override
    public String toString() {
        return toButtonText();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof keeps equals symmetric between this class
        // and any subclass.
        if (o == null || getClass() != o.getClass()) return false;
        CertificateDetail that = (CertificateDetail) o;
        return Objects.equals(serialNumber, that.serialNumber) && Objects.equals(path, that.path)
                && Objects.equals(storageName, that.storageName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal details always hash
        // alike; Objects.hash accepts nulls.
        return Objects.hash(serialNumber, path, storageName);
    }
}
