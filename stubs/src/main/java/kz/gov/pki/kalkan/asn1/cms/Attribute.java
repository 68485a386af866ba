// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** A CMS attribute: type and value set (BouncyCastle's cms Attribute). */
public class Attribute extends org.bouncycastle.asn1.cms.Attribute {

    public Attribute(DERObjectIdentifier attrType, ASN1Set attrValues) {
        super(attrType, attrValues);
    }

    @Override
    public DERObjectIdentifier getAttrType() {
        ASN1ObjectIdentifier type = super.getAttrType();
        return type instanceof DERObjectIdentifier ? (DERObjectIdentifier) type : new DERObjectIdentifier(type.getId());
    }
}
