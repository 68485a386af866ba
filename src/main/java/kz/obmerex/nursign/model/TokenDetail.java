/*
 * Identifies a key source as a storage type plus an entry name. The signing flow fills the entry
 * name with a token slot or, for PKCS12, the chosen file path. Display text comes from the GUI
 * resource bundle, keyed by the storage name. Two instances are equal when their storage names and
 * entry names match.
 */
package kz.obmerex.nursign.model;

import java.util.Objects;

import kz.obmerex.nursign.gui.util.GUITools;
import kz.gov.pki.kalkan.Storage;

public class TokenDetail {
  /**
   * Тип хранилища
   */
  private Storage storage;
  /**
   * Имя слота
   */
  private String entryName;


  public String getName() {
    return storage.getName();
  }

  @Override
  public String toString() {
    // Only tokens append the entry name; for file storages it is left out.
    if (storage.isToken()) {
      return GUITools.getResourceBundle().getString(storage.getName()) + " - " + entryName;
    } else {
      return GUITools.getResourceBundle().getString(storage.getName());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final TokenDetail that = (TokenDetail) o;
    return storage.getName().equals(that.storage.getName()) &&
            Objects.equals(entryName, that.entryName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(storage, entryName);
  }

  public Storage getStorage() {
    return storage;
  }

  public String getEntryName() {
    return entryName;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  public void setEntryName(String entryName) {
    this.entryName = entryName;
  }

  public TokenDetail(Storage storage, String entryName) {
    this.storage = storage;
    this.entryName = entryName;

  }
}
