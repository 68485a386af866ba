// Stand-in for the crypto provider library (not available here), written from this project's calls
// only; the work is done through BouncyCastle and the JDK.
package kz.gov.pki.kalkan.asn1.x509;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/** A distinguished name; wraps a BouncyCastle X500Name. */
public class X509Name {
    public static final DERObjectIdentifier CN = new DERObjectIdentifier("2.5.4.3");
    public static final DERObjectIdentifier SERIALNUMBER = new DERObjectIdentifier("2.5.4.5");
    public static final DERObjectIdentifier O = new DERObjectIdentifier("2.5.4.10");
    public static final DERObjectIdentifier OU = new DERObjectIdentifier("2.5.4.11");
    /** emailAddress (PKCS#9). */
    public static final DERObjectIdentifier E = new DERObjectIdentifier("1.2.840.113549.1.9.1");

    private final X500Name name;

    public X509Name(X500Name name) {
        this.name = name;
    }

    /** The values of every attribute of this type, in the order they appear in the name. */
    public List<String> getValues(DERObjectIdentifier type) {
        List<String> values = new ArrayList<>();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                if (tv.getType().equals(type)) {
                    ASN1Encodable v = tv.getValue();
                    values.add(v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString());
                }
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
