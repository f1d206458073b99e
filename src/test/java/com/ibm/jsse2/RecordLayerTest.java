/*
 * Drives InputRecord the way a connection does, feeding it records built by hand. The tests cover
 * reading headers from streams that return a few bytes at a time, converting an SSLv2 client hello
 * into a TLS handshake record, decrypting and checking MACs with RecordCipher and CipherSpec, and
 * handing consumed bytes to a sink. Keys and IV are all zero bytes. JUnit makes a new instance for
 * each test, so sunk starts empty in every test.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

/**
 * Plays the connection code that reads records with InputRecord.
 */
class RecordLayerTest {

    /**
     * AES with a 16-byte block and IV and no padding in the JCE transformation, so the record
     * layer's own padding is what gets checked.
     */
    static final CipherSuites.CipherSuiteInfo AES_CBC =
            new CipherSuites.CipherSuiteInfo("AES_128_CBC", "AES/CBC/NoPadding", true, 16);
    static final SecretKey key = new SecretKeySpec(new byte[16], "AES");
    static final SecretKey macKey = new SecretKeySpec(new byte[20], "HmacSHA1");
    static final IvParameterSpec iv = new IvParameterSpec(new byte[16]);

    /**
     * Collects everything the record under test hands to its sink.
     */
    final ByteArrayOutputStream sunk = new ByteArrayOutputStream();

    InputRecord newRecord() {
        InputRecord ir = new InputRecord();
        // Without a sink there is nowhere for flushToSink to put the consumed bytes checked below.
        ir.setDataSink(sunk::write);
        return ir;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] tls(int type, int major, int minor, byte[] body) {
        // Builds a five-byte header (type, major, minor, then the length high and low bytes) in
        // front of the body. The length only fits bodies shorter than 65536 bytes.
        return concat(bytes(type, major, minor, body.length >> 8, body.length), body);
    }

    // a stream that hands out at most three bytes a read
    static InputStream slow(byte[] data) {
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                // Capping each read at three bytes makes readRecord gather a header and body over
                // several reads.
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    static byte[] readAll(InputRecord ir) {
        // Reads exactly what the record reports as left, so the result is the unread remainder.
        byte[] b = new byte[ir.available()];
        ir.read(b, 0, b.length);
        return b;
    }

    // the sending side: data, then its MAC, encrypted
    static byte[] seal(ProtocolVersion v, RecordCipher rc, CipherSpec spec, byte[] data) {
        // The 100 spare bytes hold the MAC and the CBC padding that encrypt writes past the data.
        byte[] buf = Arrays.copyOf(data, data.length + 100);
        // A real, not simulated, computation, so the sender's sequence number advances once per
        // sealed record.
        byte[] mac = spec.computeMac((byte) 23, buf, 0, data.length, false);
        System.arraycopy(mac, 0, buf, data.length, mac.length);
        // encrypt works in place and returns the new length, which includes the padding and any
        // explicit IV.
        int len = rc.encrypt(buf, 0, data.length + mac.length, (byte) 23);
        return tls(23, v.major, v.minor, Arrays.copyOf(buf, len));
    }

    void roundTrip(ProtocolVersion v, CipherSuites.CipherSuiteInfo suite) throws Exception {
        // Only TLS 1.0 gets an IV here. For TLS 1.1 the IV is passed as null.
        RecordCipher enc = RecordCipher.create(v, suite, key, v == ProtocolVersion.TLS10 ? iv : null, null, true);
        RecordCipher dec = RecordCipher.create(v, suite, key, v == ProtocolVersion.TLS10 ? iv : null, null, false);
        // Sender and reader each keep their own sequence number. Both start at 0, so the second
        // record's MAC checks only if both have advanced by one.
        CipherSpec sendMac = new CipherSpec(v, "HmacSHA1", macKey);
        CipherSpec readMac = new CipherSpec(v, "HmacSHA1", macKey);
        byte[] first = "first record".getBytes(), second = "the second record".getBytes();
        // Both records come from one stream, so the second readRecord must start right after the
        // first record ends.
        InputStream in = new ByteArrayInputStream(concat(seal(v, enc, sendMac, first), seal(v, enc, sendMac, second)));
        InputRecord ir = newRecord();
        ir.readRecord(in, null);
        ir.decryptPayload(readMac, dec);
        assertArrayEquals(first, readAll(ir));
        ir.readRecord(in, null);
        ir.decryptPayload(readMac, dec);
        assertArrayEquals(second, readAll(ir));
    }

    @Test
    void readsRecordArrivingInPieces() throws Exception {
        byte[] body = "a record that arrives three bytes at a time".getBytes();
        InputRecord ir = newRecord();
        ir.readRecord(slow(tls(23, 3, 3, body)), null);
        assertEquals(23, ir.getContentType());
        assertArrayEquals(body, readAll(ir));
    }

    @Test
    void refusesBadHeaders() {
        // Major versions 2 and 4 lie outside the SSLv3 to TLS 1.2 range the record accepts.
        assertThrows(SSLException.class, () -> newRecord().readRecord(slow(tls(23, 2, 0, new byte[4])), null));
        assertThrows(SSLException.class, () -> newRecord().readRecord(slow(tls(23, 4, 0, new byte[4])), null));
        // The header declares a 0xffff-byte body, which is expected to be refused as too long
        // before any body is read.
        assertThrows(SSLProtocolException.class,
                () -> newRecord().readRecord(slow(bytes(23, 3, 1, 0xff, 0xff)), null));
        // Only three header bytes exist, so the stream ends in the middle of the header.
        assertThrows(EOFException.class, () -> newRecord().readRecord(slow(bytes(23, 3, 1)), null));
    }

    @Test
    void convertsSslv2ClientHello() throws Exception {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 7);
        // cipher specs: one of SSLv3/TLS, one of SSLv2 only; no session id
        byte[] fragment = concat(bytes(0, 6, 0, 0, 0, 16, 0, 0, 0x2f, 7, 0, 0xc0), challenge);
        // The length byte counts the three bytes after it plus the 28-byte fragment, which gives
        // 31.
        byte[] hello = concat(bytes(0x80, 3 + fragment.length, 1, 3, 1), fragment);
        InputRecord ir = newRecord();
        ir.readRecord(new ByteArrayInputStream(hello), new ByteArrayOutputStream());

        assertEquals(22, ir.getContentType());
        // The expected 32-byte random is the 16-byte challenge with 16 zero bytes in front of it.
        byte[] random = concat(new byte[16], challenge);
        byte[] expected = concat(concat(bytes(1, 0, 0, 41, 3, 1), random), bytes(0, 0, 2, 0, 0x2f, 1, 0));
        assertArrayEquals(expected, readAll(ir));
        // The sink is expected to get the hello without its two-byte header.
        assertArrayEquals(Arrays.copyOfRange(hello, 2, hello.length), sunk.toByteArray());
        ir.reset();
        // After reset the record reads again from its own header, a TLS handshake header carrying
        // the converted body's length.
        assertArrayEquals(bytes(22, 3, 1, 0, expected.length), Arrays.copyOf(readAll(ir), 5));
    }

    @Test
    void refusesSslv2ServerHelloAndSslv2OnlyClient() {
        // The same two-byte header form, but the message type is 4 where the client hello used 1.
        assertThrows(SSLException.class,
                () -> newRecord().readRecord(new ByteArrayInputStream(bytes(0x80, 10, 4, 0, 2)), null));
        // A client hello whose version bytes are 0 and 2, with 31 counting its three header bytes
        // plus 28 zero bytes.
        byte[] v2only = concat(bytes(0x80, 31, 1, 0, 2), new byte[28]);
        assertThrows(SSLException.class,
                () -> newRecord().readRecord(new ByteArrayInputStream(v2only), new ByteArrayOutputStream()));
    }

    @Test
    void decryptsCbcRecordsTls10() throws Exception {
        roundTrip(ProtocolVersion.TLS10, AES_CBC);
    }

    @Test
    void decryptsCbcRecordsTls11() throws Exception {
        roundTrip(ProtocolVersion.TLS11, AES_CBC);
    }

    @Test
    void checksMacOfNullCipher() throws Exception {
        roundTrip(ProtocolVersion.TLS10, CipherSuites.NULL_CIPHER);
    }

    @Test
    void refusesTamperedRecords() throws Exception {
        ProtocolVersion v = ProtocolVersion.TLS10;
        CipherSpec spec = new CipherSpec(v, "HmacSHA1", macKey);
        RecordCipher none = RecordCipher.create(v, CipherSuites.NULL_CIPHER, null, null, null, false);
        byte[] record = seal(v, none, new CipherSpec(v, "HmacSHA1", macKey), new byte[3]);
        record[record.length - 1] ^= 1;
        InputRecord ir = newRecord();
        ir.readRecord(new ByteArrayInputStream(record), null);
        // With the null cipher the last byte is part of the MAC, so the flip must fail MAC
        // checking. The test expects BadPaddingException for that.
        assertThrows(BadPaddingException.class, () -> ir.decryptPayload(spec, none));

        // 3 data bytes and a 20-byte MAC pad to 32: flipping the padding length breaks the padding
        record = seal(v, RecordCipher.create(v, AES_CBC, key, iv, null, true), spec, new byte[3]);
        // The record is 37 bytes, so index 20 is the last byte of the first ciphertext block. CBC
        // decryption XORs that byte into the last plaintext byte.
        record[record.length - 17] ^= 1;
        InputRecord cbc = newRecord();
        cbc.readRecord(new ByteArrayInputStream(record), null);
        RecordCipher dec = RecordCipher.create(v, AES_CBC, key, iv, null, false);
        assertThrows(BadPaddingException.class, () -> cbc.decryptPayload(new CipherSpec(v, "HmacSHA1", macKey), dec));

        InputRecord shortRecord = newRecord();
        // A 17-byte body is not a whole number of 16-byte AES blocks.
        shortRecord.readRecord(new ByteArrayInputStream(tls(23, 3, 1, new byte[17])), null);
        assertThrows(BadPaddingException.class, () -> shortRecord.decryptPayload(spec, dec));
    }

    @Test
    void handsConsumedBytesToSink() throws Exception {
        InputRecord ir = newRecord();
        ir.readRecord(new ByteArrayInputStream(tls(23, 3, 1, bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9))), null);
        // Reading marks the bytes as consumed. They reach the sink only at flushToSink.
        ir.read(new byte[4], 0, 4);
        ir.flushToSink();
        assertArrayEquals(bytes(0, 1, 2, 3), sunk.toByteArray());
        // Bytes that are skipped are expected to be dropped, not sunk, so the sink stays at four
        // bytes.
        ir.advance(2);
        ir.flushToSink();
        assertEquals(4, sunk.size());

        InputRecord other = newRecord();
        other.readRecord(new ByteArrayInputStream(tls(23, 3, 1, bytes(10, 11))), null);
        // Appending moves the other record's unread bytes behind this record's remaining ones and
        // empties the other record.
        ir.append(other);
        assertEquals(0, other.available());
        assertArrayEquals(bytes(6, 7, 8, 9, 10, 11), readAll(ir));
        ir.flushToSink();
        assertArrayEquals(bytes(0, 1, 2, 3, 6, 7, 8, 9, 10, 11), sunk.toByteArray());
    }

    void buffersMatchArrays(ProtocolVersion v, int explicitIv) throws Exception {
        RecordCipher enc = RecordCipher.create(v, AES_CBC, key, iv, null, true);
        RecordCipher dec = RecordCipher.create(v, AES_CBC, key, iv, null, false);
        byte[] data = "seventeen bytes!!".getBytes();

        ByteBuffer bb = ByteBuffer.allocate(80);
        bb.put(data).flip();
        int n = enc.encryptBuffer(bb, (byte) 23);
        // The sealed length equals the padded length of the data plus any explicit IV. No MAC is
        // added here.
        assertEquals(enc.getPaddedLength(data.length + explicitIv), n);
        assertTrue(dec.isCiphertextLengthValid(0, n));
        // One byte less is no longer a whole number of blocks.
        assertFalse(dec.isCiphertextLengthValid(0, n - 1));
        byte[] buf = Arrays.copyOf(bb.array(), 80);
        // Decryption works in place and returns the plaintext length, with the plaintext at the
        // start of the buffer.
        assertEquals(data.length, dec.decrypt(buf, 0, n, 0, (byte) 23));
        assertArrayEquals(data, Arrays.copyOf(buf, data.length));

        buf = Arrays.copyOf(data, 80);
        n = enc.encrypt(buf, 0, data.length, (byte) 23);
        assertEquals(enc.getPaddedLength(data.length + explicitIv), n);
        bb = ByteBuffer.wrap(buf, 0, n);
        // The second argument starts decryption at buffer position 0. Afterwards the buffer's
        // limit must sit at the end of the plaintext.
        assertEquals(data.length, dec.decryptBuffer(bb, 0, (byte) 23));
        assertEquals(data.length, bb.limit());
        assertArrayEquals(data, Arrays.copyOf(buf, data.length));
    }

    @Test
    void buffersMatchArraysTls10() throws Exception {
        buffersMatchArrays(ProtocolVersion.TLS10, 0);
    }

    @Test
    void buffersMatchArraysTls11() throws Exception {
        // TLS 1.1 puts a 16-byte explicit IV in front of each record, which the expected length
        // has to include.
        buffersMatchArrays(ProtocolVersion.TLS11, 16);
    }
}
