// Stand-in for the vendor runtime's ASN.1 object identifier, held as
// BouncyCastle's.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String dotted) {
        oid = new ASN1ObjectIdentifier(dotted);
    }

    public String toString() {
        return oid.getId();
    }
}
