// Stand-in for the vendor runtime's DER value, parsed by BouncyCastle.
package com.ibm.security.util;

import java.io.IOException;
import java.util.BitSet;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    // the text of a string type, else null
    public String getAsString() throws IOException {
        return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
    }

    // bit i of the set is bit i of the DER bit string, first bit first
    public BitSet getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString))
            throw new IOException("not a BIT STRING");
        ASN1BitString bits = (ASN1BitString) value;
        byte[] bytes = bits.getBytes();
        int length = bytes.length * 8 - bits.getPadBits();
        BitSet set = new BitSet(length);
        for (int i = 0; i < length; i++) {
            if ((bytes[i / 8] & (0x80 >>> (i % 8))) != 0)
                set.set(i);
        }
        return set;
    }
}
