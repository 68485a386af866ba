// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.cms;

import java.util.Hashtable;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;

/** A table of CMS attributes keyed by type (BouncyCastle's cms AttributeTable). */
public class AttributeTable extends org.bouncycastle.asn1.cms.AttributeTable {

    /** Values are Attribute objects keyed by their type. */
    public AttributeTable(Hashtable<?, ?> attributes) {
        super(attributes);
    }

    /** Elements are Attribute objects. */
    public AttributeTable(ASN1EncodableVector attributes) {
        super(attributes);
    }
}
