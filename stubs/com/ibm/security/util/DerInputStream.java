// Stand-in for the vendor runtime's DER reader, parsed by BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) throws IOException {
        this.data = data;
    }

    public byte[] getOctetString() throws IOException {
        try {
            // Parses all the bytes each call; the real reader advances.
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
