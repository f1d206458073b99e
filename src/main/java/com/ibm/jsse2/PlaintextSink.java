package com.ibm.jsse2;

/**
 * Receives the bytes of a record once they are consumed.
 */
interface PlaintextSink
{
    void write(byte[] b, int offset, int len);
}
