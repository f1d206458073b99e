package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC side of a record's protection: the TLS HMAC over sequence number,
 * type, version, length and data.
 */
final class CipherSpec
{
    private final ProtocolVersion version;
    private final Mac mac;
    private final RecordSequence sequence = new RecordSequence();

    // a null algorithm gives a spec with no MAC, the state before keys exist
    CipherSpec(ProtocolVersion version, String macAlgorithm, SecretKey key)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        this.version = version;
        if(macAlgorithm == null)
        {
            mac = null;
        } else
        {
            mac = Mac.getInstance(macAlgorithm);
            mac.init(key);
        }
    }

    int macLength()
    {
        return mac == null ? 0 : mac.getMacLength();
    }

    // a simulated computation leaves the sequence number alone
    byte[] computeMac(byte type, byte buf[], int offset, int len, boolean simulated)
    {
        mac.update(sequence.toBytes());
        mac.update(type);
        mac.update(version.major);
        mac.update(version.minor);
        mac.update((byte)(len >>> 8));
        mac.update((byte)len);
        mac.update(buf, offset, len);
        if(!simulated)
            sequence.increment();
        return mac.doFinal();
    }

    // block length of the MAC's hash: 128 bytes for SHA-384 and SHA-512, else 64
    int blockLength()
    {
        return macLength() > 32 ? 128 : 64;
    }

    // what the hash pads at least: the 0x80 byte and the length field
    int minimalPaddingLength()
    {
        return macLength() > 32 ? 17 : 9;
    }
}
