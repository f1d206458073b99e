/*
 * Wraps the JCE factory calls for ciphers and randomness: getCipher throws when no installed
 * provider offers the transformation, and every getSecureRandom call builds a new generator.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

final class CryptoUtils
{
    private CryptoUtils()
    {
    }

    static Cipher getCipher(String transformation)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom()
    {
        return new SecureRandom();
    }
}
