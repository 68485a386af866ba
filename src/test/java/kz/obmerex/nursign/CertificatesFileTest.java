/*
 * Checks that deleting from a new CertificatesFile does not throw, and that adding one detail then
 * yields a list holding exactly that detail.
 */
package kz.obmerex.nursign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kz.obmerex.nursign.cert.CertificateDetail;
import kz.obmerex.nursign.cert.CertificatesFile;

/** The earlier version's list of remembered certificates. */
class CertificatesFileTest {

    @Test
    void addsToAndDeletesFromAFreshList() {
        CertificateDetail detail = new CertificateDetail();
        detail.setSerialNumber("1");
        // Deleting before anything was added must simply do nothing rather than fail.
        new CertificatesFile().deleteCertificateDetail(detail);
        CertificatesFile file = new CertificatesFile();
        file.addCertificateDetail(detail);
        assertEquals(List.of(detail), file.getCertificateDetailList());
    }
}
