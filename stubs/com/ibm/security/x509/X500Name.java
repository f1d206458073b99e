// Stand-in for the vendor runtime's X.500 name, parsed by BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X500Name {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier(BCStyle.CN.getId());

    private final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        try {
            name = org.bouncycastle.asn1.x500.X500Name.getInstance(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // the value of the last attribute of that type, or null
    public DerValue findMostSpecificAttribute(ObjectIdentifier oid) {
        RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(oid.toString()));
        if (rdns.length == 0)
            return null;
        try {
            return new DerValue(rdns[rdns.length - 1].getFirst().getValue().toASN1Primitive().getEncoded());
        } catch (IOException e) {
            return null; // a value parsed once encodes again
        }
    }
}
