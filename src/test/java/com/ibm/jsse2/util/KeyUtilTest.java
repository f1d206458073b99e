/*
 * Tests KeyUtil's size lookup for RSA, DSA, DH and EC keys, and for a key that reports its own
 * size. It also tests the range check on Diffie-Hellman public values, both given as a key and as
 * a key spec.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    static Key publicKey(String algorithm, int size) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        kpg.initialize(size);
        return kpg.generateKeyPair().getPublic();
    }

    /**
     * Not a real key. It exists only to show that a KeySizeProvider is asked for its size.
     */
    static class SizedKey implements Key, KeySizeProvider {
        /**
         * An arbitrary value, so a size from the interface cannot be confused with one worked out
         * from a real key.
         */
        public int getKeySize() { return 77; }
        public String getAlgorithm() { return "X"; }
        public String getFormat() { return null; }
        public byte[] getEncoded() { return null; }
    }

    @Test
    void keySizes() throws Exception {
        assertEquals(1024, KeyUtil.getKeySize(publicKey("RSA", 1024)));
        assertEquals(1024, KeyUtil.getKeySize(publicKey("DSA", 1024)));
        assertEquals(2048, KeyUtil.getKeySize(publicKey("DH", 2048)));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        // An EC key's size is the curve's bit length: 256 for secp256r1.
        assertEquals(256, KeyUtil.getKeySize(ec.generateKeyPair().getPublic()));
        assertEquals(77, KeyUtil.getKeySize(new SizedKey()));
    }

    @Test
    void dhPublicKeyRange() throws Exception {
        DHPublicKey key = (DHPublicKey) publicKey("DH", 2048);
        BigInteger p = key.getParams().getP();
        BigInteger g = key.getParams().getG();
        // A freshly generated key lies in range both as a key and as a spec built from the same y,
        // p and g.
        KeyUtil.validateKey(key);
        KeyUtil.validateKeySpec(new DHPublicKeySpec(key.getY(), p, g));

        // 1 and p - 1 are the edge values the check must reject, even though they lie inside 1 to
        // p - 1.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE) }) {
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKeySpec(new DHPublicKeySpec(y, p, g)));
        }
        // A null key is expected to throw NullPointerException, not InvalidKeyException.
        assertThrows(NullPointerException.class, () -> KeyUtil.validateKey(null));
    }
}
