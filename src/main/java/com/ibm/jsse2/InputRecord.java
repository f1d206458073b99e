/*
 * Reads SSL/TLS records from an input stream into an inherited byte buffer whose first five bytes
 * hold the record header, and hands the record's bytes to a PlaintextSink. readRecord reads the
 * header, resuming across calls through partialRead, then takes the TLS path or, for the first
 * record only, the SSLv2 ClientHello path, which rewrites the hello in place as a v3 handshake
 * record. decryptPayload decrypts in place and checks the MAC, holding back a padding error until
 * all MAC work is done. Callers then use advance, flushToSink or append to consume the data, which
 * moves pos and flushedPos.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Extends ByteArrayInputStream, so buf, pos, count and mark are the inherited fields and
 * available() (count - pos) is the unread record data after the header.
 */
class InputRecord extends ByteArrayInputStream implements Record
{

    /* all starting offsets are 5 to leave room for TLSPlaintext header */

    private int flushedPos;
    /**
     * Bytes of the current record, header included, received so far across calls; reset to 0 once
     * the whole record is in or when a short read forces a restart.
     */
    private int partialRead;

    private boolean encrypted;
    private boolean closed;
    /**
     * Only the first record after a clear may be an SSLv2 hello; later records always take the TLS
     * path.
     */
    boolean started;
    private ProtocolVersion version;
    private PlaintextSink dataSink;

    /**
     * Holds the SSLv2 ClientHello body while it is read; it is set back to null after conversion.
     */
    private byte fragment[];

    private final static byte[] emptyBytes = new byte[0]; // shared read-only
                                                            // instance

    private final static String[] strings = new String[31];

    static {
      // Each table entry is built by toXorChars and then fromXorChars; the rest of the class uses
      // entries by index as message texts and debug option names.
      strings[0] = fromXorChars(toXorChars(""));

      strings[1] = fromXorChars(toXorChars(""));
        
      strings[2] = fromXorChars(toXorChars(""));

      strings[3] = fromXorChars(toXorChars(""));

      strings[4] = fromXorChars(toXorChars(""));

      strings[5] = fromXorChars(toXorChars(""));

      strings[6] = fromXorChars(toXorChars(""));

      strings[7] = fromXorChars(toXorChars(""));

      strings[8] = fromXorChars(toXorChars(""));

      strings[9] = fromXorChars(toXorChars(""));

      strings[10] = fromXorChars(toXorChars(""));

      strings[11] = fromXorChars(toXorChars(""));

      strings[12] = fromXorChars(toXorChars(""));

      strings[13] = fromXorChars(toXorChars(""));

      strings[14] = fromXorChars(toXorChars(""));
      
      strings[15] = fromXorChars(toXorChars(""));

      strings[16] = fromXorChars(toXorChars(""));

      strings[17] = fromXorChars(toXorChars(""));

      strings[18] = fromXorChars(toXorChars(""));

      strings[19] = fromXorChars(toXorChars(""));

      strings[20] = fromXorChars(toXorChars(""));

      strings[21] = fromXorChars(toXorChars(""));

      strings[22] = fromXorChars(toXorChars(""));

      strings[23] = fromXorChars(toXorChars(""));

      strings[24] = fromXorChars(toXorChars(""));

      strings[25] = fromXorChars(toXorChars(""));

      strings[26] = fromXorChars(toXorChars(""));

      strings[27] = fromXorChars(toXorChars(""));

      strings[28] = fromXorChars(toXorChars(""));

      strings[29] = fromXorChars(toXorChars(""));

      strings[30] = fromXorChars(toXorChars(""));

      // getInstance may yield null, so every debug print below first checks debug != null.
      debug = Debug.getInstance(fromXorChars(toXorChars("")));
    }

    static final Debug debug;

    InputRecord() {
	// Initial capacity; readTlsRecord and append swap in a larger array when a record does not
	// fit.
	super(new byte[16921]);
	this.setVersion(ProtocolVersion.DEFAULT);
	// Bytes 0..4 are the header, so data reading starts at offset 5.
	pos = 5;
	count = pos; // so available() == 0
	// flushedPos equal to pos means nothing is waiting for delivery to the sink.
	flushedPos = pos;
	partialRead = 0;
	fragment = null;
    }

    void setVersion(ProtocolVersion v) {
	version = v;
    }

    ProtocolVersion getVersion() {
	return version;
    }

    void clearStarted() {
	started = false;
    }

    boolean isEncrypted() {
	return encrypted;
    }

    void setEncrypted(boolean value) {
	encrypted = value;
    }

    byte getContentType() {
	// Valid after readRecord, or after convertSslv2Hello has written 22 into byte 0.
	return buf[0];
    }

    void setDataSink(PlaintextSink sink) {
	dataSink = sink;
    }

    PlaintextSink getDataSink() {
	return dataSink;
    }

    void decryptPayload(CipherSpec spec, RecordCipher rc) throws BadPaddingException {
	int ml = spec.macLength();
	// Ciphertext length, excluding the 5-byte header.
	int recordLen = count - 5;
	boolean nullCipher = rc.isNullCipher();
	BadPaddingException bpe = null;
	if (!nullCipher) {
	    // A bad ciphertext length is thrown at once; only errors raised by decrypt itself are
	    // deferred.
	    if (!rc.isCiphertextLengthValid(ml, recordLen))
		throw new BadPaddingException(strings[11]);
	    // decrypt data in-place
	    try {
		// decrypt works in buf and returns the new plaintext length, which replaces count.
		count = 5 + rc.decrypt(buf, 5, recordLen, ml, getContentType());
	    } catch (BadPaddingException bpExcp) {
		bpe = bpExcp; // detected now, but later throw
	    }
	}
	if (ml != 0) { // MAC exists
	    // Plaintext length without the trailing MAC.
	    int payLoad = count - ml - 5;
	    if (payLoad < 0) {
		if (bpe == null)
		    bpe = new BadPaddingException(strings[10]);
		// A negative payload still gets a MAC over recordLen - ml bytes, so the MAC work runs
		// anyway; e.g. decrypt returned 10 with ml 20 and recordLen 48 gives a payload of 28.
		payLoad = recordLen - ml;
	    }
	    // count drops the MAC, so available() covers only the payload.
	    count = count - ml;
	    // verifyMac returns true on mismatch; only the first error found is kept.
	    if (verifyMac(getContentType(), buf, 5, payLoad, spec, false)) {
		if (bpe == null)
		    bpe = new BadPaddingException(strings[9]);
	    }
	    // With an explicit nonce a simulated MAC runs over computeSkip bytes from offset 0 and its
	    // result is ignored.
	    if (rc.hasExplicitNonce()) { // extra MAC computation over the skip length
		int skipLen = computeSkip(spec, recordLen, payLoad);
		if (skipLen > buf.length)
		    throw new RuntimeException(strings[8]);
		verifyMac(getContentType(), buf, 0, skipLen, spec, true);
	    }
	}
	// The held-back error is thrown only after all MAC computations are done.
	if (bpe != null)
	    throw bpe;
    }

    /**
     * Verify the MAC for this record. Returns true if the computed MAC differs
     * from the one stored after the data.
     */
    static boolean verifyMac(byte type, byte[] buf, int offset, int len, CipherSpec spec, boolean simulated) {
	// computeMac must return exactly macLength bytes; the stored MAC is taken to start at offset +
	// len.
	final int macSize = spec.macLength();
	byte[] macData = spec.computeMac(type, buf, offset, len, simulated);
	if (macData == null || macSize != macData.length)
	    throw new RuntimeException(strings[23]);
	return compareBytes(buf, offset + len, macData)[0] != 0;
    }

    /**
     * Compare two buffers of bytes for length bytes. Return an array of the
     * number of non-matching bytes & matching bytes
     */
    private static int[] compareBytes(byte[] b1, int offset, byte[] b2) {
	// Walks all of b2 without stopping at the first difference; b1 must hold offset + b2.length
	// bytes.
	int[] compareResults = new int[] { 0, 0 };
	for (int i = 0; i < b2.length; i++) {
	    if (b1[offset + i] != b2[i])
		compareResults[0]++;
	    else
		compareResults[1]++;
	}
	return compareResults;
    }

    /**
     * Compute the length of the extra MAC computation from the record and
     * payload lengths
     */
    static int computeSkip(CipherSpec spec, int recordLen, int payLoad) {
	// Example: block 16, minimal padding 1 gives factor -2; recordLen 64 and payLoad 32 give
	// ceil(62/16) - ceil(30/16) = 4 - 2 = 2 blocks, so the result is 1 + 32 = 33.
	int blockSize = spec.blockLength();
	int minPaddingLen = spec.minimalPaddingLength();
	int overheadCorrectionFactor = (13 - (blockSize - minPaddingLen));
	double blocks = Math.ceil((recordLen + overheadCorrectionFactor) / (blockSize * 1.0))
		- Math.ceil((payLoad + overheadCorrectionFactor) / (blockSize * 1.0));
	return 1 + (int) blocks * blockSize;
    }

    void advance(int i) {
	// Marks i bytes as consumed without delivering them; zero or negative counts change nothing.
	if (i > 0) {
	    pos += i;
	    flushedPos = pos;
	}
    }

    void flushToSink() {
	// Bytes from flushedPos up to pos have been read but not yet passed to the sink.
	int remaining = pos - flushedPos;
	if (remaining > 0) {
	    deliver(buf, flushedPos, remaining);
	    flushedPos = pos;
	}
    }

    private void deliver(byte[] b, int offset, int len) {
	// dataSink must be set before any delivery, since write is called on it without a check.
	if (debug != null && Debug.isOn(strings[14])) {
	    try {
		HexDumpEncoder hexDump = new HexDumpEncoder();
		System.out.println(strings[13] + len);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		hexDump.encodeBuffer(new ByteArrayInputStream(b, offset, len), baos);
		System.out.println(baos.toString(strings[12]));
	    } catch (IOException ex) {
		/* ignore - debug only */
	    }
	}
	dataSink.write(b, offset, len);
    }

    /*
     * Moves the unread bytes of another record into this one, compacting this
     * buffer first.
     */

    void append(InputRecord other) throws IOException {
	// Flushing first keeps compaction from discarding bytes not yet delivered.
	flushToSink();
	// Example: pos 20, count 30 moves 10 unread bytes to offset 5 and leaves count at 15.
	if (pos > 5) { // compact to slide out the deliverable
	    int remaining = count - pos;
	    if (remaining != 0)
		System.arraycopy(buf, pos, buf, 5, remaining);
	    pos = 5;
	    flushedPos = pos;
	    count = pos + remaining;
	}
	int newCount = count + other.available();
	// Grows buf, keeping header and current data, when the other record's unread bytes do not fit.
	if (buf.length < newCount) {
	    byte[] b = new byte[newCount];
	    System.arraycopy(buf, 0, b, 0, count);
	    buf = b;
	}
	System.arraycopy(other.buf, other.pos, buf, count, newCount - count);
	count = newCount;
	int deliverable = other.flushedPos - other.pos;
	// pos is 5 here unless it was below 5, for example 0 after close or an underflow reset; then
	// the append is refused after the copy.
	if (pos == 5) {
	    flushedPos += deliverable;
	    // The other record is left fully consumed.
	    other.pos = other.count;
	} else
	    throw new SSLProtocolException(strings[24]);
    }

    public void close() {
	// closed makes every later readRecord return at once.
	encrypted = false;
	closed = true;
	mark = 0;
	pos = mark;
	count = pos;
    }

    /**
     * Loops until len bytes arrive; a negative value from read is returned as is, losing the
     * running total, and callers treat -1 as end of stream and -2 as underflow.
     */
    private int fillBuffer(InputStream in, byte[] b, int offset, int len) throws IOException {
	int total = 0;

	while (total < len) {
	    int got = in.read(b, offset + total, len - total);
	    if (got < 0) {
		return got;
	    }
	    if (debug != null && Debug.isOn(strings[16])) {
		try {
		    HexDumpEncoder hd = new HexDumpEncoder();
		    ByteBuffer bb = ByteBuffer.wrap(b, offset + total, got);
		    System.out.println(strings[15] + bb.remaining());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    hd.encodeBuffer(bb, baos);
		    System.out.println(baos.toString(strings[12]));
		} catch (IOException e) {
		}
	    }

	    total += got;
	    // partialRead keeps counting across calls, so a later call resumes at the right offset.
	    partialRead += got;
	}
	return total;
    }

    void readRecord(InputStream in, OutputStream out) throws IOException {
	if (closed)
	    return;

	// Fewer than 5 bytes means the header is still incomplete.
	if (partialRead < 5) { // need to read header
	    int got = fillBuffer(in, buf, partialRead, 5 - partialRead);
	    if (got == -1)
		throw new EOFException(strings[2]);
	    else if (got == -2) {
		// On underflow all positions are reset so the next call reads the header again from offset
		// 0.
		partialRead = 0;
		/* reset pos */
		pos = 5;
		count = pos; // so available() == 0
		flushedPos = pos;
		SSLException se = new SSLException("");
		Throwable t = new BufferUnderflowException();
		se.initCause(t);
		throw se;
	    }
	    if (partialRead != 5) {
		throw new SSLProtocolException(strings[30] + got);
	    } else {
		/* reset pos */
		pos = 5;
		count = pos;
		flushedPos = pos;
	    }
	}

	if (!started) {
	    started = true;
	    // 20 to 23 are the TLS content types named in contentTypeName.
	    if ((buf[0] >= 20) && (buf[0] <= 23)) // TLS header ?
		readTlsRecord(in, out);
	    else
		readSslv2Record(in, out);
	} else {
	    readTlsRecord(in, out); // TLS header
	}
    }

    static void checkVersion(ProtocolVersion version, boolean sslv2Hello) throws SSLException {
	// Accepts versions at or above MIN whose major byte does not pass MAX's, or the SSLv2 hello
	// version when sslv2Hello is true; callers here pass false.
	if ((version.value >= ProtocolVersion.MIN.value && ((version.major & 0xff) <= (ProtocolVersion.MAX.major & 0xff)))
		|| (sslv2Hello && version.value == ProtocolVersion.SSL20_HELLO.value)) {
	    return;
	}

	throw new SSLException(strings[17] + version);
    }

    private void readTlsRecord(InputStream is, OutputStream os) throws IOException {
	ProtocolVersion recVersion = ProtocolVersion.valueOf(buf[1], buf[2]);
	checkVersion(recVersion, false);

	// Big-endian 16-bit length from bytes 3 and 4; 0x01 0x00 gives 256.
	int len = ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);

	if (len < 0 || len > 33300) {
	    throw new SSLProtocolException(strings[3] + len + strings[0] + buf.length);
	}
	// Grows buf to len + 5 and carries the header over.
	if (len > buf.length - 5) {
	    byte b[] = new byte[len + 5];
	    System.arraycopy(buf, 0, b, 0, 5);
	    buf = b;
	}
	// Will read (len - (partialRead -header)) bytes
	if (partialRead < len + 5) {
	    // Reads into buf at partialRead, so a resumed call continues where the last short read
	    // stopped.
	    fillBuffer(is, buf, partialRead, len + 5 - partialRead);
	    if (partialRead - 5 != len) {
		SSLException e = new SSLException(strings[2]);
		if (partialRead - 5 < len) {
		    // A short read restarts the whole record on the next call.
		    partialRead = 0; /* so next invocation can read over */
		    /* reset pos */
		    pos = 0;
		    count = pos;
		    throw (SSLException) e.initCause(new BufferUnderflowException());
		} else {
		    throw e;
		}
	    }
	}
	if (partialRead >= len + 5) {
	    /* full record is read */
	    count = len + 5;
	    partialRead = 0;
	}
	if (debug != null && Debug.isOn(strings[7])) {
	    if (count < 0 || count > 16916) {
		System.out.println(Thread.currentThread().getName() + strings[5] + strings[4] + count);
	    }
	    System.out.println(Thread.currentThread().getName() + strings[1] + recVersion + " "
		    + contentTypeName(getContentType()) + strings[6] + available());
	}
    }

    // if we receive an SSLv2 ClientHello, special case it.
    private void readSslv2Record(InputStream is, OutputStream os) throws IOException {
	// An SSLv2 hello has the high bit set in byte 0 and message type 1 in byte 2.
	if (((buf[0] & 0x80) == 0) || // SSLv2 Handshake starts with MSB
		(buf[2] != 0x01)) // SSLv2 ClientHello type
	{
	    if (((buf[0] & 0x80) != 0) && (buf[2] == 0x04)) {
		// apparently someone is sending us an SSLv2 ServerHello
		throw new SSLException(strings[22]);
	    }

	    for (int i = 0; i < emptyBytes.length; i++) {
		if (buf[i] != emptyBytes[i]) {
		    throw new SSLException(strings[21]);
		}
	    }
	    throw new SSLException(strings[22]);
	}

	// Bytes 3 and 4 carry the client version.
	ProtocolVersion recVersion = ProtocolVersion.valueOf(buf[3], buf[4]);
	if (recVersion == ProtocolVersion.SSL20_HELLO) {
	    try {
		writeTo(os, emptyBytes, 0, emptyBytes.length);
	    } catch (Exception e) {
		// nop;
	    }
	    throw new SSLException(strings[20]);
	}

	// 15-bit length minus the 3 bytes already read; 0x80 0x2E gives 46 - 3 = 43.
	int len = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF) - 3; // 3 from
								    // "msg type"
								    // + client
								    // version
	if (len < 6) {
	    throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + len);
	}

	// First Copy over the data over and then do conversion on it.
	if (fragment == null || fragment.length != len)
	    fragment = new byte[len];
	// Will read (len - (partialRead -header)) bytes
	if (partialRead < len + 5) {
	    // Writes into fragment at partialRead - 5 so a resumed read continues.
	    int got = fillBuffer(is, fragment, partialRead - 5, len + 5 - partialRead);
	    if (got < 0) {
		if (got == -2) {
		    partialRead = 0; /* so next invocation can read over */
		    /* reset pos */
		    pos = 0;
		    count = pos;
		    throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
		} else {
		    throw new EOFException(strings[2]);
		}
	    }
	    partialRead = 0;
	}
	// The sink gets the raw SSLv2 type and version bytes and the body before conversion.
	deliver(buf, 2, 3);
	deliver(fragment, 0, len);
	convertSslv2Hello(fragment);
	fragment = null;
	// flushedPos at count keeps the converted record from being delivered again.
	flushedPos = count;
	if (debug != null && Debug.isOn(strings[7])) {
	    System.out.println(Thread.currentThread().getName() + strings[19] + contentTypeName(getContentType())
		    + strings[18] + available());
	}
    }

    /**
     * Writes the first len bytes of msg and flushes them to the peer.
     */
    void writeTo(OutputStream out, byte[] msg, int offset, int len) throws IOException {
	out.write(msg, 0, len);
	out.flush();
    }

    /*
     * Since SSLv2 ClientHello messages look vastly different, we need to
     * convert them to V3 format
     */

    private void convertSslv2Hello(byte msg[]) throws SSLException {
	// fill in generic headers
	buf[0] = 22; // handshake record
	// Byte 0 gets 22 and bytes 5..10 a v3 handshake header (type, length, version), so data starts
	// at 11.
	buf[1] = buf[3]; // use SSLv2 client version
	buf[2] = buf[4];
	buf[5] = 1; // SSLv3 client_hello
	// buf[6-8] = length, filled later
	buf[9] = buf[1]; // use SSLv2 client version
	buf[10] = buf[2];
	count = 11;

	int sessionIdLen;
	// Body layout: cipher spec length, session id length, challenge length, each 2 bytes, then
	// those three fields in order.
	int cipherSpecLen = ((msg[0] & 0xFF) << 8) + (msg[1] & 0xFF);
	sessionIdLen = ((msg[2] & 0xFF) << 8) + (msg[3] & 0xFF);
	int challengeLen = ((msg[4] & 0xFF) << 8) + (msg[5] & 0xFF);
	// Rejects bodies too short for their lengths, cipher specs not in 3-byte units, session ids
	// over 255 bytes, or output too large for buf.
	if (6 + cipherSpecLen + sessionIdLen + challengeLen > msg.length || cipherSpecLen % 3 != 0
		|| sessionIdLen > 255
		|| count + 32 + 1 + sessionIdLen + 2 + (cipherSpecLen / 3) * 2 + 2 > buf.length) {
	    throw new SSLProtocolException("Invalid SSLv2 ClientHello message");
	}
	int j = 6 + cipherSpecLen + sessionIdLen;

	// The 32-byte random is the challenge padded with leading zeros, or its last 32 bytes; a
	// 16-byte challenge gives 16 zeros then the challenge.
	if (challengeLen < 32) {
	    for (int k = 0; k < 32 - challengeLen; k++) {
		buf[count++] = 0;
	    }
	    System.arraycopy(msg, j, buf, count, challengeLen);
	    count += challengeLen;
	} else {
	    System.arraycopy(msg, j + (challengeLen - 32), buf, count, 32);
	    count += 32;
	}

	j -= sessionIdLen;

	buf[count++] = (byte) sessionIdLen;
	System.arraycopy(msg, j, buf, count, sessionIdLen);
	count += sessionIdLen;

	j -= cipherSpecLen;

	// If there are any ciphers besides SSLv3 ciphers
	// we just ignore 'em
	int newCipherSpecLen;
	int newCipherOffset = count + 2;
	// Only 3-byte entries whose first byte is 0 are kept, as 2-byte suites: 00 00 2F becomes 00
	// 2F, 01 00 80 is skipped.
	for (int k = 0; k < cipherSpecLen; k += 3) {
	    /*
	     * Ignore pseudo-ciphers
	     */
	    if (msg[j + k] != 0)
		continue;
	    buf[newCipherOffset++] = msg[j + k + 1];
	    buf[newCipherOffset++] = msg[j + k + 2];
	}
	newCipherSpecLen = newCipherOffset - (count + 2);
	buf[count++] = (byte) (newCipherSpecLen >>> 8);
	buf[count++] = (byte) newCipherSpecLen;
	count += newCipherSpecLen;

	// compression is null
	buf[count++] = 0x01; // fill in length manually
	buf[count++] = 0x00;

	// fill in record length
	buf[3] = (byte) ((count - 5) >>> 8);
	buf[4] = (byte) (count - 5);
	// fill in ClientHello length
	buf[6] = 0;
	buf[7] = (byte) ((count - 5 - 4) >>> 8);
	buf[8] = (byte) (count - 5 - 4);

	// Reading starts at the handshake header.
	pos = 5;

    }

    static String contentTypeName(int tp) {
	// Known types map to fixed names; any other value gets a prefix plus its number.
	switch (tp) {
	case 20:
	    return strings[26];

	case 21:
	    return strings[25];

	case 22:
	    return strings[29];

	case 23:
	    return strings[28];

	default:
	    return strings[27] + tp;
	}
    }

    /**
     * Returns true if the record data without its MAC is longer than the given
     * fragment size and that size is below 16384.
     */
    boolean exceedsFragment(int maxFragmentSize, CipherSpec spec) {
	// Example: count 1000 and MAC 20 give 975; a limit of 512 returns true, a limit of 16384 or
	// more always returns false.
	int fragSize = count - 5 - spec.macLength();
	if (fragSize > maxFragmentSize) {
	    if (maxFragmentSize >= 16384)
		return false;
	    else
		return true;
	} else
	    return false;
    }
    
    /**
     * Returns the chars unchanged unless there is exactly one, which is XORed with 0x56; the loop
     * body runs once.
     */
    private static char[] toXorChars(String s) {
      char c[] = s.toCharArray();
      int length;
      do {
        length = c.length;
        if(length != 1) {
          return c;
        }
      } while(length == 0);
      c[0] ^= 0x56;
      return c;
    }
    
    private static String fromXorChars(char[] c) {
      // XORs each char with a key chosen by its index modulo 5, then interns the result.
      int b2 = 0;
      while(b2 < c.length)
      {
        switch(b2 % 5)
        {
        case 0:
          c[b2] ^= 0x62; // b
          break;
        case 1:
          c[b2] ^= 0x44; // D
          break;
        case 2:
          c[b2] ^= 0x7d; // }
          break;
        case 3:
          c[b2] ^= 0x51; // Q
          break;
        default:
          c[b2] ^= 0x56; // V
          break;
        }
        b2++;
      }
      
      return (new String(c)).intern();
    }
}
