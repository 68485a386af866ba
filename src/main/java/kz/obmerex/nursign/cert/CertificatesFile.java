/*
 * JAXB-mapped root holding the remembered certificates in insertion order, capped at the
 * configured count by evicting the oldest entries when a new one is added.
 */
package kz.obmerex.nursign.cert;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import kz.obmerex.nursign.utils.PropertyUtil;

@XmlRootElement
public class CertificatesFile {
    private List<CertificateDetail> certificateDetailList;

    /**
     * Lazily creates the list so callers never get null.
     */
    @XmlElement
    public List<CertificateDetail> getCertificateDetailList() {
        if (certificateDetailList == null) {
            certificateDetailList = new ArrayList<>();
        }
        return certificateDetailList;
    }

    /**
     * Keeps only the last countOfLastItems entries; for size 5 and count 2, from is 3 and the
     * entries at 3 and 4 remain, while a single oldest entry is removed in place.
     */
    private void deleteCertificateDetails(int countOfLastItems) {
        int size = certificateDetailList.size();
        if (countOfLastItems >= size) {
            return;
        }
        int from = size - countOfLastItems;
        if (from == 1) {
            certificateDetailList.remove(0);
            return;
        }
        certificateDetailList = certificateDetailList.subList(from, size);
    }
    
    public void deleteCertificateDetail(CertificateDetail certificateDetail){
        getCertificateDetailList().remove(certificateDetail);
    }
    
    /**
     * Duplicates are found with equals and skipped; otherwise count - 1 entries are kept before
     * appending, so with count 3 and size 3 the oldest goes and the size returns to 3.
     */
    public void addCertificateDetail(CertificateDetail certificateDetail){
        if(!getCertificateDetailList().contains(certificateDetail)){
            int count = PropertyUtil.getCertCount();
            deleteCertificateDetails(count-1);
            certificateDetailList.add(certificateDetail);            
        }
    }
}
