/*
 * Holds a record-layer protocol version as one two-byte value, with major and minor split out and
 * a display name. valueOf turns a byte pair into the shared constant for each of the five known
 * values, so known versions can be compared by identity. Any other pair gets a new instance named
 * from its bytes.
 */
package com.ibm.jsse2;

/**
 * A protocol version; value is major << 8 | minor.
 */
final class ProtocolVersion
{
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

    // SSL 3.0 and TLS 1.2 bound the versions InputRecord.checkVersion accepts
    static final ProtocolVersion MIN = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion MAX = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion DEFAULT = TLS10;

    final int value;
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int value, String name)
    {
        this.value = value;
        this.name = name;
        // The high byte is the major version: 0x0303 gives major 3 and minor 3.
        major = (byte)(value >>> 8);
        minor = (byte)value;
    }

    // the shared instance for a known version
    static ProtocolVersion valueOf(byte major, byte minor)
    {
        // Masking with 0xff stops bytes above 0x7f from sign-extending. For example, (3, 1) gives
        // 0x0301 and returns TLS10.
        int value = (major & 0xff) << 8 | (minor & 0xff);
        switch(value)
        {
        case 0x0002:
            return SSL20_HELLO;
        case 0x0300:
            return MIN;
        case 0x0301:
            return TLS10;
        case 0x0302:
            return TLS11;
        case 0x0303:
            return MAX;
        default:
            // Each call makes a new instance: (4, 0) gives value 0x0400 and name "Unknown-4.0",
            // which is never identical to any constant.
            return new ProtocolVersion(value, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
        }
    }

    public String toString()
    {
        return name;
    }
}
