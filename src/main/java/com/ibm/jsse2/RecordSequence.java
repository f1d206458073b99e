package com.ibm.jsse2;

/**
 * The sequence number of the records of one direction.
 */
final class RecordSequence
{
    private long number;

    // the 8-byte big-endian sequence number
    byte[] toBytes()
    {
        byte b[] = new byte[8];
        for(int i = 0; i < 8; i++)
            b[i] = (byte)(number >>> (56 - 8 * i));
        return b;
    }

    void increment()
    {
        number++;
    }
}
