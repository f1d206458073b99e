// Stand-in for the vendor runtime's Netscape certificate type extension: the
// usage bits of the extension, named as in the Netscape specification.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    private static final String[] names = { "ssl_client", "ssl_server", "s_mime", "object_signing", null,
            "ssl_ca", "s_mime_ca", "object_signing_ca" };

    private final BitSet bits;

    // bits as BitSet.toByteArray gives them: bit i of the extension is bit i of the set
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = BitSet.valueOf(bits);
    }

    public Object get(String name) throws IOException {
        int i = Arrays.asList(names).indexOf(name);
        if (i < 0)
            throw new IOException("Attribute name not recognized: " + name);
        return Boolean.valueOf(bits.get(i));
    }
}
