/*
 * Holds a storage type and a path in two private fields, with no accessors.
 */
package kz.obmerex.nursign.model;

import kz.gov.pki.kalkan.Storage;

public class StorageSlotDetail {
    private Storage storage;
    private String path;
}
