/*
 * Describes each bulk cipher a cipher suite can use: its name, its JCE transformation, whether it
 * works on blocks, and its IV size. Each CipherSuiteInfo checks once, when it is built, whether
 * the transformation can be obtained, and keeps the answer in isAvailable.
 */
package com.ibm.jsse2;

/**
 * The bulk ciphers of the cipher suites.
 */
final class CipherSuites
{
    /**
     * Has no transformation, so it is available without any provider lookup, is not a block
     * cipher, and needs no IV.
     */
    static final CipherSuiteInfo NULL_CIPHER = new CipherSuiteInfo("NULL", null, false, 0);

    private CipherSuites()
    {
    }

    static final class CipherSuiteInfo
    {
        final String name;
        final String transformation;
        final boolean isBlockCipher;
        final int ivSize;
        final boolean isAvailable;

        CipherSuiteInfo(String name, String transformation, boolean isBlockCipher, int ivSize)
        {
            this.name = name;
            this.transformation = transformation;
            this.isBlockCipher = isBlockCipher;
            this.ivSize = ivSize;
            // A null transformation counts as available. Any other is looked up once here, so
            // providers installed later do not change the flag.
            isAvailable = transformation == null || isSupported(transformation);
        }

        private static boolean isSupported(String transformation)
        {
            try
            {
                // The Cipher is fetched only as a probe and then dropped.
                CryptoUtils.getCipher(transformation);
                return true;
            }
            catch(Exception exception)
            {
                // Any exception means unavailable, whether a missing algorithm, a missing padding
                // or a runtime error.
                return false;
            }
        }

        public String toString()
        {
            return name;
        }
    }
}
