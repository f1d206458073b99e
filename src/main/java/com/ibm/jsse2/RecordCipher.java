/*
 * Encrypts and decrypts TLS record payloads in place, on byte arrays or on ByteBuffers, using a
 * javax.crypto Cipher set up from a cipher suite by create. Block ciphers get TLS padding and,
 * from TLS 1.1 on, a random explicit IV block put in front; stream ciphers are applied as they
 * are. GCM records are handled separately: each one gets a random 8-byte explicit nonce, a 12-byte
 * nonce built from the implicit IV, and a 13-byte AAD built from the shared sequence counter,
 * content type, version and length, and the cipher is re-initialised for that record. Because
 * non-GCM paths call only update and GCM paths advance sequenceState after each record, records
 * must pass through one instance in stream order. Padding checks scan a fixed 257 bytes whatever
 * the pad length.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance serves one direction, fixed by forEncryption for non-GCM ciphers; the GCM paths
 * choose encrypt or decrypt mode themselves each time they re-initialise.
 */
final class RecordCipher
{

    /**
     * Shared instance whose cipher is null, so every encrypt and decrypt method returns the input
     * length and leaves the bytes untouched.
     */
    static final RecordCipher nullCipher;
    /**
     * Null when debugging is off; each trace checks for null and then Debug.isOn before printing.
     */
    private static final Debug debug;
    private final ProtocolVersion version;
    private final Cipher cipher;
    private final SecretKey key;
    /**
     * Zero selects the unpadded path. getBlockSize returning 1 is mapped to 0 in the constructor,
     * so stream-like ciphers skip padding and explicit IVs.
     */
    private int blockSize;
    /**
     * Copied from the suite's isBlockCipher flag; only hasExplicitNonce and
     * isCiphertextLengthValid read it.
     */
    private final boolean explicitNonce;
    private SecureRandom random;
    /**
     * The supplied IV, or a cached all-zero IV for TLS 1.1+ decryption. The GCM paths cast it to
     * IvParameterSpec and use its bytes as the implicit front part of every nonce.
     */
    private AlgorithmParameterSpec paramSpec;
    /**
     * Exists only for GCM at TLS 1.1 or later. Its bytes start each AAD, and it advances once per
     * record after the cipher has succeeded.
     */
    private RecordSequence sequenceState;
    /**
     * Tag size in bytes, matching the 128-bit tag length given to every GCMParameterSpec here.
     */
    static final int TAG_LENGTH = 16;
    /**
     * Created on first use; maps an IV size to one shared IvParameterSpec filled with zeros.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache = null;

    /**
     * Backs nullCipher only: with cipher null, isNullCipher is true and random, paramSpec and
     * blockSize keep their default values, which the pass-through paths never read.
     */
    private RecordCipher()
    {
        version = ProtocolVersion.DEFAULT;
        cipher = null;
        explicitNonce = false;
        key = null;
    }

    /**
     * Builds the cipher from the suite's transformation and initialises it once. Any failure other
     * than NoSuchAlgorithmException, including a static-initialiser error, is rewrapped as
     * NoSuchAlgorithmException naming the suite, so callers see one checked type.
     */
    private RecordCipher(ProtocolVersion protocolversion, CipherSuites.CipherSuiteInfo ciphersuiteinfo, SecretKey secretkey, IvParameterSpec ivparameterspec, SecureRandom securerandom, boolean forEncryption)
        throws NoSuchAlgorithmException
    {
        try
        {
            version = protocolversion;
            cipher = CryptoUtils.getCipher(ciphersuiteinfo.transformation);
            key = secretkey;
            // Non-GCM ciphers keep this mode for their whole life; GCM re-initialisation ignores
            // it and passes its own mode.
            int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitNonce = ciphersuiteinfo.isBlockCipher;
            // A missing SecureRandom is replaced, since random supplies the explicit IVs and GCM
            // nonces.
            if(securerandom == null)
                securerandom = CryptoUtils.getSecureRandom();
            random = securerandom;
            // From TLS 1.1 on, decrypt strips the first decrypted block, which holds the explicit
            // IV, so with CBC chaining the starting IV only affects that dropped block and zeros
            // can stand in when none is given.
            if(ivparameterspec == null && ciphersuiteinfo.ivSize != 0 && mode == Cipher.DECRYPT_MODE && protocolversion.value >= ProtocolVersion.TLS11.value)
                ivparameterspec = zeroIv(ciphersuiteinfo.ivSize);
            paramSpec = ivparameterspec;
            // Non-GCM ciphers are initialised only here; encrypt and decrypt call update and never
            // doFinal, so chaining state carries from one record into the next.
            if(!isGcm(cipher))
            {
                cipher.init(mode, secretkey, ivparameterspec, securerandom);
                if(debug != null && Debug.isOn(strings[2]))
                    System.out.println(strings[5] + ciphersuiteinfo.transformation + strings[4] + cipher.getProvider());
            } else
            {
                // GCM is re-initialised per record; this only checks that the cipher accepts the key
                byte nonce[] = new byte[0];
                // The spec built here is not kept; each GCM record later builds its own spec from
                // a real nonce and AAD.
                GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, nonce);
                byte aad[] = 
                        {
                             1,  1,  1,  1,  1,  1
                        };
                gcmparameterspec.setAAD(aad, 0, aad.length);
                cipher.init(mode, secretkey, gcmparameterspec);
            }
            // Read after init so the provider reports the real block size; for example, an AES
            // cipher gives 16.
            blockSize = cipher.getBlockSize();
            if(blockSize == 1)
                blockSize = 0;
            // Only GCM uses sequenceState; the other paths never touch it.
            if(protocolversion.value >= ProtocolVersion.TLS11.value && isGcm(cipher))
                sequenceState = new RecordSequence();
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw nosuchalgorithmexception;
        }
        catch(Exception exception)
        {
            throw new NoSuchAlgorithmException(strings[32] + ciphersuiteinfo, exception);
        }
        catch(ExceptionInInitializerError exceptionininitializererror)
        {
            throw new NoSuchAlgorithmException(strings[32] + ciphersuiteinfo, exceptionininitializererror);
        }
    }

    /**
     * Entry point. An unavailable suite throws before anything is built; NULL_CIPHER returns the
     * shared pass-through instance and ignores the key, IV and random; any other suite gets a new
     * initialised instance.
     */
    static RecordCipher create(ProtocolVersion protocolversion, CipherSuites.CipherSuiteInfo ciphersuiteinfo, SecretKey secretkey, IvParameterSpec ivparameterspec, SecureRandom securerandom, boolean forEncryption)
        throws NoSuchAlgorithmException
    {
        if(!ciphersuiteinfo.isAvailable)
            throw new NoSuchAlgorithmException(strings[29] + ciphersuiteinfo);
        if(ciphersuiteinfo == CipherSuites.NULL_CIPHER)
            return nullCipher;
        else
            return new RecordCipher(protocolversion, ciphersuiteinfo, secretkey, ivparameterspec, securerandom, forEncryption);
    }

    /**
     * Returns one shared spec per size, so calling zeroIv(16) twice yields the same object with 16
     * zero bytes.
     */
    private static IvParameterSpec zeroIv(int size)
    {
        if(ivCache == null)
            ivCache = new Hashtable<>(5);
        IvParameterSpec ivparameterspec = ivCache.get(size);
        if(ivparameterspec == null)
        {
            ivparameterspec = new IvParameterSpec(new byte[size]);
            ivCache.put(size, ivparameterspec);
        }
        return ivparameterspec;
    }

    /**
     * Encrypts buf[offset, offset+length) in place and returns the ciphertext length. The array
     * must have room past length for the explicit IV and padding. Example with AES at TLS 1.1 and
     * length 20: the 16-byte IV makes 36, padding brings it to 48 (twelve bytes of value 11), and
     * 48 is returned.
     */
    int encrypt(byte buf[], int offset, int length, byte contentType)
    {
        if(cipher == null)
            return length;
        if(isGcm(cipher))
            return encryptGcm(buf, offset, length, contentType);
        try
        {
            if(blockSize != 0)
            {
                if(version.value >= ProtocolVersion.TLS11.value)
                {
                    byte explicitIv[] = new byte[blockSize];
                    random.nextBytes(explicitIv);
                    // Moves the payload right by one block so the random IV can sit at offset;
                    // System.arraycopy copies overlapping ranges correctly.
                    System.arraycopy(buf, offset, buf, offset + explicitIv.length, length);
                    System.arraycopy(explicitIv, 0, buf, offset, explicitIv.length);
                    length += explicitIv.length;
                }
                // Pads after the IV is inserted, so the IV is counted in the block alignment.
                length = addPadding(buf, offset, length, blockSize);
            }
            if(debug != null && Debug.isOn(strings[3]))
            {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                System.out.println(strings[13] + length);
                dumpRange(hexdumpencoder, buf, offset, length);
            }
            // Encrypts in place. Because the input is a whole number of blocks and update is not
            // final, the output should match the input length; a mismatch is reported as a
            // provider error.
            int newLength = cipher.update(buf, offset, length, buf, offset);
            if(newLength != length)
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            return newLength;
        }
        catch(ShortBufferException shortbufferexception)
        {
            // Rethrown unchecked so the method needs no throws clause.
            throw new ArrayIndexOutOfBoundsException(shortbufferexception.toString());
        }
    }

    /**
     * Encrypts the buffer's remaining bytes in place and returns the ciphertext length. On return,
     * position equals limit and marks the end of the ciphertext, on every path including the null
     * cipher. Capacity must allow the limit to grow by the explicit IV and padding, or
     * ByteBuffer.limit throws IllegalArgumentException.
     */
    int encryptBuffer(ByteBuffer bytebuffer, byte contentType)
    {
        int remaining = bytebuffer.remaining();
        if(cipher == null)
        {
            bytebuffer.position(bytebuffer.limit());
            return remaining;
        }
        if(isGcm(cipher))
            return encryptGcmBuffer(bytebuffer, contentType);
        try
        {
            int position = bytebuffer.position();
            int length = remaining;
            if(blockSize != 0)
            {
                if(version.value >= ProtocolVersion.TLS11.value)
                {
                    byte explicitIv[] = new byte[blockSize];
                    random.nextBytes(explicitIv);
                    byte data[];
                    int limit = bytebuffer.limit();
                    // Array-backed buffers are shifted directly in the backing array, adjusted by
                    // arrayOffset; direct buffers copy the payload out and put it back one block
                    // further on.
                    if(bytebuffer.hasArray())
                    {
                        int arrayOffset = bytebuffer.arrayOffset();
                        data = bytebuffer.array();
                        System.arraycopy(data, position + arrayOffset, data, position + arrayOffset + explicitIv.length, limit - position);
                        bytebuffer.limit(limit + explicitIv.length);
                    } else
                    {
                        data = new byte[limit - position];
                        bytebuffer.get(data, 0, limit - position);
                        bytebuffer.position(position + explicitIv.length);
                        bytebuffer.limit(limit + explicitIv.length);
                        bytebuffer.put(data);
                    }
                    // Writes the IV into the gap in front, then rewinds, so the IV and the payload
                    // together form the remaining bytes for addPaddingBuffer.
                    bytebuffer.position(position);
                    bytebuffer.put(explicitIv);
                    bytebuffer.position(position);
                }
                // addPaddingBuffer leaves position at the end of the padding, so position is reset
                // to cover the whole padded record again.
                length = addPaddingBuffer(bytebuffer, blockSize);
                bytebuffer.position(position);
            }
            if(debug != null && Debug.isOn(strings[3]))
            {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                System.out.println(strings[13] + length);
                dumpBuffer(hexdumpencoder, bytebuffer);
                // Restores position after the dump so the cipher still sees the whole record.
                bytebuffer.position(position);
            }
            // The duplicate shares content but keeps its own position, so update reads and writes
            // the same bytes in place; afterwards both positions should have moved by the same
            // amount.
            ByteBuffer source = bytebuffer.duplicate();
            int newLength = cipher.update(source, bytebuffer);
            if(bytebuffer.position() != source.position())
                throw new RuntimeException(strings[14]);
            if(newLength != length)
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            return newLength;
        }
        catch(ShortBufferException shortbufferexception)
        {
            RuntimeException runtimeexception = new RuntimeException(shortbufferexception.toString());
            runtimeexception.initCause(shortbufferexception);
            throw runtimeexception;
        }
    }

    /**
     * GCM encryption of the remaining bytes, called from encryptBuffer. The output is the 8-byte
     * explicit nonce, then the ciphertext, then the 16-byte tag, written from the original
     * position; 100 bytes of plaintext become 124. On return position and limit both sit at the
     * end of the output, and capacity must hold the extra 24 bytes.
     */
    int encryptGcmBuffer(ByteBuffer bytebuffer, byte contentType)
    {
        int position = bytebuffer.position();
        int remaining = bytebuffer.remaining();
        int limit = bytebuffer.limit();
        byte recordNonce[] = new byte[8];
        random.nextBytes(recordNonce);
        // The AAD carries the plaintext length and the sequence value from before this record; the
        // counter moves only after encryption has succeeded.
        byte aad[] = buildAad(sequenceState.toBytes(), contentType, remaining);
        byte iv[] = ((IvParameterSpec)paramSpec).getIV();
        byte nonce[] = buildNonce(iv, recordNonce);
        byte plaintext[] = new byte[limit - position];
        // Absolute get leaves the buffer's position unchanged, so the output can later be written
        // from the same start.
        for(int i = 0; i < plaintext.length; i++)
            plaintext[i] = bytebuffer.get(position + i);

        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[27]);
            System.out.println(strings[25]);
            dumpBytes(hexdumpencoder, nonce);
            System.out.println(strings[24]);
            dumpBytes(hexdumpencoder, aad);
            System.out.println(strings[23] + remaining);
            dumpBytes(hexdumpencoder, plaintext);
        }
        // doFinal writes the ciphertext followed by the tag, hence the extra TAG_LENGTH bytes.
        byte ciphertext[] = new byte[limit - position + TAG_LENGTH];
        GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, nonce);
        gcmparameterspec.setAAD(aad, 0, aad.length);
        try
        {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmparameterspec);
            cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
            if(debug != null && Debug.isOn(strings[3]))
            {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                System.out.println(strings[28]);
                dumpBytes(hexdumpencoder, ciphertext);
            }
        }
        catch(Exception exception)
        {
            // A failed encryption throws before sequenceState.increment, so the counter does not
            // advance for that record.
            throw new RuntimeException(strings[26] + exception.getMessage());
        }
        int total = ciphertext.length + recordNonce.length;
        byte output[] = new byte[total];
        System.arraycopy(recordNonce, 0, output, 0, recordNonce.length);
        System.arraycopy(ciphertext, 0, output, recordNonce.length, ciphertext.length);
        sequenceState.increment();
        bytebuffer.limit(position + total);
        bytebuffer.position(position);
        bytebuffer.put(output, 0, total);
        bytebuffer.position(position + total);
        return total;
    }

    /**
     * Decrypts buf[offset, offset+length) in place and returns the plaintext length, starting at
     * offset. minLength is the least number of bytes that must remain once padding is removed.
     * Example at TLS 1.1 with AES: 48 bytes whose last byte is 11 lose 12 bytes of padding,
     * leaving 36, then the 16-byte IV block, leaving 20.
     */
    int decrypt(byte buf[], int offset, int length, int minLength, byte contentType)
        throws BadPaddingException
    {
        if(cipher == null)
            return length;
        if(isGcm(cipher))
            return decryptGcm(buf, offset, length, contentType);
        try
        {
            int newLength = cipher.update(buf, offset, length, buf, offset);
            if(newLength != length)
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            if(debug != null && Debug.isOn(strings[3]))
            {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                dumpRange(hexdumpencoder, buf, offset, newLength);
            }
            // Padding is checked before the IV is stripped, so minLength is compared with a length
            // that still includes the IV block.
            if(blockSize != 0)
            {
                newLength = checkPadding(buf, offset, newLength, minLength, blockSize, version);
                if(version.value >= ProtocolVersion.TLS11.value)
                {
                    // Fewer bytes than one block means there is no complete IV to remove.
                    if(newLength < blockSize)
                        throw new BadPaddingException(strings[21]);
                    // Moves the payload left over the decrypted IV block, so the plaintext starts
                    // at offset.
                    System.arraycopy(buf, offset + blockSize, buf, offset, newLength - blockSize);
                    newLength -= blockSize;
                }
            }
            return newLength;
        }
        catch(ShortBufferException shortbufferexception)
        {
            throw new ArrayIndexOutOfBoundsException(shortbufferexception.toString());
        }
    }

    /**
     * Decrypts the remaining bytes in place and returns the plaintext length; on return the
     * plaintext runs from the original position to limit, and position equals limit.
     */
    int decryptBuffer(ByteBuffer bytebuffer, int minLength, byte contentType)
        throws BadPaddingException
    {
        int remaining = bytebuffer.remaining();
        if(cipher == null)
        {
            bytebuffer.position(bytebuffer.limit());
            return remaining;
        }
        if(isGcm(cipher))
        {
            // A GCM record needs at least the 8-byte explicit nonce plus the 16-byte tag, that is
            // 24 bytes; anything shorter is rejected before the cipher runs.
            if(remaining < 8 + TAG_LENGTH)
                throw new BadPaddingException(strings[21]);
            return decryptGcmBuffer(bytebuffer, contentType);
        }
        try
        {
            int position = bytebuffer.position();
            ByteBuffer source = bytebuffer.duplicate();
            // In-place decryption through a duplicate, as in encryptBuffer; the output position
            // ends at limit.
            int newLength = cipher.update(source, bytebuffer);
            if(newLength != remaining)
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            if(debug != null && Debug.isOn(strings[3]))
                try
                {
                    HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                    System.out.println(strings[31] + newLength);
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    // Dumps from a duplicate reset to the start, so the main buffer's position is
                    // not disturbed.
                    hexdumpencoder.encodeBuffer(bytebuffer.duplicate().position(position), bytearrayoutputstream);
                    System.out.println(bytearrayoutputstream.toString(strings[0]));
                }
                catch(IOException ioexception) { }
            if(blockSize != 0)
            {
                // Rewinds to the first plaintext byte; checkPaddingBuffer then sets position and
                // limit to the end of the content without padding.
                bytebuffer.position(position);
                newLength = checkPaddingBuffer(bytebuffer, minLength, blockSize, version);
                if(version.value >= ProtocolVersion.TLS11.value)
                {
                    if(newLength < blockSize)
                        throw new BadPaddingException(strings[21]);
                    byte data[];
                    // This limit is already the end of the unpadded content, set by
                    // checkPaddingBuffer.
                    int limit = bytebuffer.limit();
                    if(bytebuffer.hasArray())
                    {
                        int arrayOffset = bytebuffer.arrayOffset();
                        data = bytebuffer.array();
                        // Moves the content left over the IV block in the backing array, offset by
                        // arrayOffset.
                        System.arraycopy(data, position + arrayOffset + blockSize, data, position + arrayOffset, limit - position - blockSize);
                        bytebuffer.limit(limit - blockSize);
                    } else
                    {
                        // Direct buffers copy out everything after the IV block and put it back at
                        // the start.
                        data = new byte[limit - position - blockSize];
                        bytebuffer.position(position + blockSize);
                        bytebuffer.get(data);
                        bytebuffer.position(position);
                        bytebuffer.put(data);
                        bytebuffer.limit(limit - blockSize);
                    }
                    // Keeps the rule that on return position equals limit at the end of the
                    // plaintext.
                    bytebuffer.position(bytebuffer.limit());
                    newLength -= blockSize;
                }
            }
            return newLength;
        }
        catch(ShortBufferException shortbufferexception)
        {
            RuntimeException runtimeexception = new RuntimeException(shortbufferexception.toString());
            runtimeexception.initCause(shortbufferexception);
            throw runtimeexception;
        }
    }

    /**
     * Appends TLS padding so the total is the next multiple of blockLen strictly greater than
     * length; each pad byte holds padCount-1. For length 36 and blockLen 16 this gives 48 with
     * twelve bytes of value 11; for length 31 it gives 32 with one byte of value 0. Throws
     * IllegalArgumentException if the array is too short.
     */
    private static int addPadding(byte buf[], int offset, int length, int blockLen)
    {
        int padded = length + 1;
        if(padded % blockLen != 0)
            padded = (padded + (blockLen - 1)) - (padded + (blockLen - 1)) % blockLen;
        byte padCount = (byte)(padded - length);
        if(buf.length < padded + offset)
            throw new IllegalArgumentException(strings[22]);
        int pos = offset + length;
        for(int i = 0; i < padCount; i++)
            buf[pos++] = (byte)(padCount - 1 & 0xff);

        return padded;
    }

    /**
     * Same padding rule as addPadding, applied to the remaining bytes with absolute puts. The
     * limit is raised first, so capacity must reach position+padded. It leaves position and limit
     * both at the end of the padding.
     */
    private static int addPaddingBuffer(ByteBuffer bytebuffer, int blockLen)
    {
        int length = bytebuffer.remaining();
        int position = bytebuffer.position();
        int padded = length + 1;
        if(padded % blockLen != 0)
            padded = (padded + (blockLen - 1)) - (padded + (blockLen - 1)) % blockLen;
        byte padCount = (byte)(padded - length);
        bytebuffer.limit(position + padded);
        int pos = position + length;
        for(int i = 0; i < padCount; i++)
            bytebuffer.put(pos++, (byte)(padCount - 1 & 0xff));

        bytebuffer.position(pos);
        bytebuffer.limit(pos);
        return padded;
    }

    // Always checks 257 bytes, wrapping around the given range, and counts mismatches and matches
    private static int[] countMatches(byte buf[], int offset, int length, byte expected)
    {
        // Without this check, an empty range would never raise checked, and the outer loop would
        // spin forever.
        if(length <= 0)
            throw new RuntimeException(strings[15]);
        // counts[0] holds mismatches and counts[1] matches, summed over every pass, so they total
        // 257. For a 12-byte range that means 21 full passes plus 5 more bytes.
        int counts[] = {
            0, 0
        };
        int checked = 0;
        int i = 0;
        do
        {
            if(checked > 256)
                break;
            while(i < length) 
            {
                if(checked > 256)
                    break;
                if(buf[offset + i] != expected)
                    counts[0]++;
                else
                    counts[1]++;
                checked++;
                i++;
            }
            i = 0;
        } while(true);
        return counts;
    }

    // Always checks 257 bytes, wrapping around the remaining bytes, and counts mismatches and matches
    private static int[] countMatchesBuffer(ByteBuffer bytebuffer, byte expected)
    {
        // An empty buffer would never raise checked, so the loop could not end.
        if(!bytebuffer.hasRemaining())
            throw new RuntimeException(strings[16]);
        int counts[] = {
            0, 0
        };
        int checked = 0;
        // The mark at the starting position lets reset rewind for each pass. The caller's buffer
        // is consumed, so callers pass a duplicate.
        bytebuffer.mark();
        do
        {
            if(checked > 256)
                break;
            while(bytebuffer.hasRemaining()) 
            {
                if(checked > 256)
                    break;
                byte value = bytebuffer.get();
                if(value != expected)
                    counts[0]++;
                else
                    counts[1]++;
                checked++;
            }
            bytebuffer.reset();
        } while(true);
        return counts;
    }

    /**
     * Reads the pad length from the last byte, plus one (range 1 to 256), and returns the length
     * without padding. From TLS 1.0 on, every pad byte must equal the last byte; below that only
     * the pad length is bounded, by blockLen+1. Example: 48 bytes ending in 11 give padLength 12;
     * with minLength 20, 48-12-20 = 16 is not negative, so the method returns 36 after checking
     * the twelve bytes.
     */
    private static int checkPadding(byte buf[], int offset, int length, int minLength, int blockLen, ProtocolVersion protocolversion)
        throws BadPaddingException
    {
        int padLength = (buf[(offset + length) - 1] & 0xff) + 1;
        if(length - padLength - minLength < 0)
        {
            // The result is discarded; the scan runs so that the rejecting path does the same
            // 257-byte scan as the accepting path.
            countMatches(buf, offset, length, (byte)(padLength - 1 & 0xff));
            throw new BadPaddingException(strings[19] + (padLength - 1));
        }
        length -= padLength;
        // Scans only the padding region, wrapping within it, and counts bytes that differ from the
        // pad value.
        int counts[] = countMatches(buf, offset + length, padLength, (byte)(padLength - 1 & 0xff));
        if(protocolversion.value >= ProtocolVersion.TLS10.value)
        {
            if(counts[0] != 0)
                throw new BadPaddingException(strings[18]);
        } else
        if(padLength > blockLen + 1)
            throw new BadPaddingException(strings[17]);
        return length;
    }

    /**
     * Predicts the padded size without the explicit IV, using addPadding's rule: 20 becomes 32
     * with a 16-byte block, and a zero blockSize returns the length unchanged.
     */
    int getPaddedLength(int length)
    {
        if(blockSize != 0)
        {
            length++;
            if(length % blockSize != 0)
                length = (length + (blockSize - 1)) - (length + (blockSize - 1)) % blockSize;
        }
        return length;
    }

    /**
     * Buffer version of checkPadding, working on the remaining bytes. On success position and
     * limit both mark the end of the content, with the padding excluded.
     */
    private static int checkPaddingBuffer(ByteBuffer bytebuffer, int minLength, int blockLen, ProtocolVersion protocolversion)
        throws BadPaddingException
    {
        int length = bytebuffer.remaining();
        int position = bytebuffer.position();
        int padLength = (bytebuffer.get((position + length) - 1) & 0xff) + 1;
        if(length - padLength - minLength < 0)
        {
            // Scans a duplicate so the caller's position is unchanged before the exception is
            // thrown.
            countMatchesBuffer(bytebuffer.duplicate(), (byte)(padLength - 1 & 0xff));
            throw new BadPaddingException(strings[19] + (padLength - 1));
        }
        length -= padLength;
        // The duplicate is positioned at the first pad byte, so only the padding is scanned.
        int counts[] = countMatchesBuffer(bytebuffer.duplicate().position(position + length), (byte)(padLength - 1 & 0xff));
        if(protocolversion.value >= ProtocolVersion.TLS10.value)
        {
            if(counts[0] != 0)
                throw new BadPaddingException(strings[18]);
        } else
        if(padLength > blockLen + 1)
            throw new BadPaddingException(strings[17]);
        bytebuffer.position(position + length);
        bytebuffer.limit(position + length);
        return length;
    }

    /**
     * Finishes the underlying cipher on data; any exception gives null, so callers must check the
     * result.
     */
    byte[] doFinal(byte data[])
    {
        try
        {
            return cipher.doFinal(data);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Finishes the cipher and ignores every exception, so closing never throws. A P11Key is then
     * passed to rm.
     */
    void close()
    {
        try
        {
            if(cipher != null)
                cipher.doFinal();
            if(key != null && (key instanceof P11Key))
            {
                if(debug != null && Debug.isOn(strings[2]))
                    System.out.println(strings[20]);
                ((P11Key)key).rm();
            }
        }
        catch(Exception exception) { }
    }

    boolean hasExplicitNonce()
    {
        return explicitNonce;
    }

    boolean isNullCipher()
    {
        return cipher == null;
    }

    /**
     * Checks the length before decryption. Non-block suites need only minLength bytes. Block
     * suites need a whole number of blocks, at least minLength+1 (content plus one pad byte) and
     * at least one block, plus one more block at TLS 1.1+. Example: blockSize 16, minLength 20,
     * TLS 1.2: required = 21 + 16 = 37, so 48 passes and 32 fails.
     */
    boolean isCiphertextLengthValid(int minLength, int length)
    {
        if(!explicitNonce)
            return length >= minLength;
        if(length % blockSize != 0)
            return false;
        minLength++;
        int required = minLength < blockSize ? blockSize : minLength;
        if(version.value >= ProtocolVersion.TLS11.value)
            required += blockSize;
        return length >= required;
    }

    /**
     * Array form of encryptGcmBuffer. It needs room for length+24 bytes from offset, and returns
     * that total, for example 124 for 100 bytes of plaintext.
     */
    private int encryptGcm(byte buf[], int offset, int length, byte contentType)
    {
        // The plaintext is copied out first because the output, starting with the nonce,
        // overwrites the same region.
        byte plaintext[] = new byte[length];
        System.arraycopy(buf, offset, plaintext, 0, length);
        byte recordNonce[] = new byte[8];
        random.nextBytes(recordNonce);
        byte aad[] = buildAad(sequenceState.toBytes(), contentType, length);
        byte iv[] = ((IvParameterSpec)paramSpec).getIV();
        byte nonce[] = buildNonce(iv, recordNonce);
        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[27]);
            System.out.println(strings[25]);
            dumpBytes(hexdumpencoder, nonce);
            System.out.println(strings[24]);
            dumpBytes(hexdumpencoder, aad);
            System.out.println(strings[23] + length);
            dumpBytes(hexdumpencoder, plaintext);
        }
        byte ciphertext[] = new byte[length + TAG_LENGTH];
        GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, nonce);
        gcmparameterspec.setAAD(aad, 0, aad.length);
        try
        {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmparameterspec);
            if(debug != null && Debug.isOn(strings[2]))
                System.out.println(strings[5] + cipher.getAlgorithm() + strings[4] + cipher.getProvider());
            cipher.doFinal(plaintext, 0, length, ciphertext, 0);
        }
        catch(Exception exception)
        {
            throw new RuntimeException(strings[26] + exception.getMessage());
        }
        // Nonce, ciphertext and tag are assembled in a separate array and then copied back over
        // buf at offset.
        int total = length + TAG_LENGTH + recordNonce.length;
        byte output[] = new byte[total];
        System.arraycopy(recordNonce, 0, output, 0, recordNonce.length);
        System.arraycopy(ciphertext, 0, output, recordNonce.length, ciphertext.length);
        System.arraycopy(output, 0, buf, offset, output.length);
        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[33] + ciphertext.length);
            dumpBytes(hexdumpencoder, ciphertext);
        }
        // Advances only after the record has been written; an exception above leaves the counter
        // unchanged.
        sequenceState.increment();
        return total;
    }

    /**
     * Splits the remaining bytes into an 8-byte explicit nonce, the ciphertext and a 16-byte tag,
     * decrypts them, and writes the plaintext from the original position. Example: 124 bytes give
     * 100 bytes of plaintext; on return limit and position are both at position+100. The caller
     * has already required at least 24 bytes.
     */
    private int decryptGcmBuffer(ByteBuffer bytebuffer, byte contentType)
    {
        int position = bytebuffer.position();
        int limit = bytebuffer.limit();
        byte recordNonce[] = new byte[8];
        for(int i = 0; i < 8; i++)
            recordNonce[i] = bytebuffer.get(position + i);

        byte iv[] = ((IvParameterSpec)paramSpec).getIV();
        byte nonce[] = buildNonce(iv, recordNonce);
        // The AAD must carry the plaintext length, not the record length, to match the sender's
        // AAD.
        int length = limit - position - recordNonce.length - TAG_LENGTH;
        byte aad[] = buildAad(sequenceState.toBytes(), contentType, length);
        byte ciphertext[] = new byte[length + TAG_LENGTH];
        byte plaintext[] = new byte[length];
        for(int i = 0; i < length + TAG_LENGTH; i++)
            ciphertext[i] = bytebuffer.get((position + 8) + i);

        try
        {
            GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, nonce);
            gcmparameterspec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmparameterspec);
            if(debug != null && Debug.isOn(strings[2]))
                System.out.println(strings[5] + cipher.getAlgorithm() + strings[4] + cipher.getProvider());
            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        }
        catch(Exception exception)
        {
            // A tag mismatch or any other cipher failure becomes a RuntimeException rather than
            // BadPaddingException, and the sequence counter is not advanced.
            throw new RuntimeException(strings[11] + exception.getMessage());
        }
        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[10]);
            System.out.println(strings[9]);
            dumpBytes(hexdumpencoder, nonce);
            System.out.println(strings[8]);
            dumpBytes(hexdumpencoder, aad);
            System.out.println(strings[7] + plaintext.length);
            dumpBytes(hexdumpencoder, plaintext);
        }
        // Relative put works here because the absolute gets above never moved position away from
        // the record start.
        bytebuffer.put(plaintext, 0, length);
        bytebuffer.limit(position + length);
        sequenceState.increment();
        return length;
    }

    /**
     * Array form of decryptGcmBuffer. The record is nonce, ciphertext and tag; the plaintext is
     * written back at offset and its length, length-24, is returned.
     */
    private int decryptGcm(byte buf[], int offset, int length, byte contentType)
        throws BadPaddingException
    {
        if(length < 8 + TAG_LENGTH)
            throw new BadPaddingException(strings[21]);
        byte record[] = new byte[length];
        System.arraycopy(buf, offset, record, 0, length);
        byte recordNonce[] = new byte[8];
        System.arraycopy(record, 0, recordNonce, 0, recordNonce.length);
        byte iv[] = ((IvParameterSpec)paramSpec).getIV();
        byte nonce[] = buildNonce(iv, recordNonce);
        byte ciphertext[] = new byte[record.length - recordNonce.length];
        System.arraycopy(record, recordNonce.length, ciphertext, 0, ciphertext.length);
        // The AAD length excludes the tag: ciphertext here still holds the ciphertext plus its
        // 16-byte tag.
        byte aad[] = buildAad(sequenceState.toBytes(), contentType, ciphertext.length - TAG_LENGTH);
        byte plaintext[] = new byte[ciphertext.length - TAG_LENGTH];
        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[10]);
            System.out.println(strings[9]);
            dumpBytes(hexdumpencoder, nonce);
            System.out.println(strings[8]);
            dumpBytes(hexdumpencoder, aad);
            System.out.println(strings[6] + ciphertext.length);
            dumpBytes(hexdumpencoder, ciphertext);
        }
        try
        {
            GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, nonce);
            gcmparameterspec.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmparameterspec);
            if(debug != null && Debug.isOn(strings[2]))
                System.out.println(strings[5] + cipher.getAlgorithm() + strings[4] + cipher.getProvider());
            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        }
        catch(Exception exception)
        {
            throw new RuntimeException(strings[11] + exception.getMessage());
        }
        if(debug != null && Debug.isOn(strings[3]))
        {
            HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
            System.out.println(strings[7] + plaintext.length);
            dumpBytes(hexdumpencoder, plaintext);
        }
        int plainLength = length - 8 - TAG_LENGTH;
        System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
        // Advances only after doFinal has succeeded, so a rejected record leaves the counter
        // unchanged.
        sequenceState.increment();
        return plainLength;
    }

    /**
     * getAlgorithm returns the transformation text the Cipher was created with, so the check
     * depends on that exact text, compared without regard to case against strings[30].
     */
    private boolean isGcm(Cipher candidate)
    {
        return candidate.getAlgorithm().equalsIgnoreCase(strings[30]);
    }

    // Sequence number, content type, version bytes and a two-byte length
    private byte[] buildAad(byte sequence[], byte contentType, int length)
    {
        // The sequence must fit in bytes 0 to 7, because byte 8 is written afterward. Only the low
        // 16 bits of length are kept, big-endian: 300 becomes 0x01, 0x2C.
        byte aad[] = new byte[13];
        System.arraycopy(sequence, 0, aad, 0, sequence.length);
        aad[8] = contentType;
        aad[9] = version.major;
        aad[10] = version.minor;
        aad[aad.length - 2] = (byte)(length >> 8);
        aad[aad.length - 1] = (byte)length;
        return aad;
    }

    // Implicit IV followed by the 8-byte explicit part
    private byte[] buildNonce(byte iv[], byte recordNonce[])
    {
        // A 4-byte implicit IV fills the 12 bytes exactly. A shorter IV leaves trailing zeros, and
        // a longer one makes arraycopy throw IndexOutOfBoundsException.
        byte nonce[] = new byte[12];
        int ivLength = iv.length;
        System.arraycopy(iv, 0, nonce, 0, ivLength);
        System.arraycopy(recordNonce, 0, nonce, ivLength, 8);
        return nonce;
    }

    /**
     * Prints a hex dump of data, or the strings[1] marker for null, decoding the dump with the
     * charset named by strings[0]; IOException is ignored.
     */
    private static void dumpBytes(HexDumpEncoder hexdumpencoder, byte data[])
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        if(data == null)
        {
            System.out.println(strings[1]);
        } else
        {
            try
            {
                hexdumpencoder.encodeBuffer(data, bytearrayoutputstream);
                System.out.println(bytearrayoutputstream.toString(strings[0]));
                bytearrayoutputstream.reset();
            }
            catch(IOException ioexception) { }
        }
    }

    /**
     * Copies the range into a new array so dumpBytes prints only those bytes.
     */
    private static void dumpRange(HexDumpEncoder hexdumpencoder, byte data[], int offset, int length)
    {
        byte range[] = new byte[length];
        System.arraycopy(data, offset, range, 0, length);
        dumpBytes(hexdumpencoder, range);
    }

    /**
     * A zero limit prints the marker instead. Callers restore the buffer's position after dumping.
     */
    private static void dumpBuffer(HexDumpEncoder hexdumpencoder, ByteBuffer bytebuffer)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        if(bytebuffer.limit() == 0)
        {
            System.out.println(strings[1]);
        } else
        {
            try
            {
                hexdumpencoder.encodeBuffer(bytebuffer, bytearrayoutputstream);
                System.out.println(bytearrayoutputstream.toString(strings[0]));
                bytearrayoutputstream.reset();
            }
            catch(IOException ioexception) { }
        }
    }

    // A one-character string gets its character flipped
    private static char[] toXorChars(String s)
    {
        char chars[] = s.toCharArray();
        int length;
        // The loop body runs at most once: any length other than one returns right away, and a
        // length of one leaves the loop.
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x12;
        return chars;
    }

    // XORs every character with a five-value repeating mask
    private static String fromXorChars(char chars[])
    {
        int length = chars.length;
        int index = 0;
        while(index < length)
        {
            int mask;
            switch(index % 5)
            {
            case 0:
                mask = 81;
                break;

            case 1:
                mask = 91;
                break;

            case 2:
                mask = 29;
                break;

            case 3:
                mask = 75;
                break;

            default:
                mask = 18;
                break;
            }
            chars[index] = (char)(chars[index] ^ mask);
            index++;
        }
        // The array is changed in place, and the interned result means equal strings share one
        // instance.
        return new String(chars).intern();
    }

    /**
     * Message and name table for the whole class, with indices 0 to 33, filled by the static block
     * below.
     */
    private static final String strings[];

    static 
    {
        String values[] = new String[34];
        String target[] = values;
        int index = 0;
        String s = "";
        int state = -1;
        // Each pass decodes s through both helpers and stores the result. The default branch fills
        // index 0 and moves to state 0, and each state n then fills index n+1, so all 34 entries
        // are set before the final state.
        while(true)
        {
            String decoded = fromXorChars(toXorChars(s));
            switch(state)
            {
            case 0:
                target[index] = decoded;
                target = values;
                s = "";
                state = 1;
                index = 2;
                continue;

            case 1:
                target[index] = decoded;
                target = values;
                s = "";
                state = 2;
                index = 3;
                continue;

            case 2:
                target[index] = decoded;
                target = values;
                s = "";
                state = 3;
                index = 4;
                continue;

            case 3:
                target[index] = decoded;
                target = values;
                s = "";
                state = 4;
                index = 5;
                continue;

            case 4:
                target[index] = decoded;
                target = values;
                s = "";
                state = 5;
                index = 6;
                continue;

            case 5:
                target[index] = decoded;
                target = values;
                s = "";
                state = 6;
                index = 7;
                continue;

            case 6:
                target[index] = decoded;
                target = values;
                s = "";
                state = 7;
                index = 8;
                continue;

            case 7:
                target[index] = decoded;
                target = values;
                s = "";
                state = 8;
                index = 9;
                continue;

            case 8:
                target[index] = decoded;
                target = values;
                s = "";
                state = 9;
                index = 10;
                continue;

            case 9:
                target[index] = decoded;
                target = values;
                s = "";
                state = 10;
                index = 11;
                continue;

            case 10:
                target[index] = decoded;
                target = values;
                s = "";
                state = 11;
                index = 12;
                continue;

            case 11:
                target[index] = decoded;
                target = values;
                s = "";
                state = 12;
                index = 13;
                continue;

            case 12:
                target[index] = decoded;
                target = values;
                s = "";
                state = 13;
                index = 14;
                continue;

            case 13:
                target[index] = decoded;
                target = values;
                s = "";
                state = 14;
                index = 15;
                continue;

            case 14:
                target[index] = decoded;
                target = values;
                s = "";
                state = 15;
                index = 16;
                continue;

            case 15:
                target[index] = decoded;
                target = values;
                s = "";
                state = 16;
                index = 17;
                continue;

            case 16:
                target[index] = decoded;
                target = values;
                s = "";
                state = 17;
                index = 18;
                continue;

            case 17:
                target[index] = decoded;
                target = values;
                s = "";
                state = 18;
                index = 19;
                continue;

            case 18:
                target[index] = decoded;
                target = values;
                s = "";
                state = 19;
                index = 20;
                continue;

            case 19:
                target[index] = decoded;
                target = values;
                s = "";
                state = 20;
                index = 21;
                continue;

            case 20:
                target[index] = decoded;
                target = values;
                s = "";
                state = 21;
                index = 22;
                continue;

            case 21:
                target[index] = decoded;
                target = values;
                s = "";
                state = 22;
                index = 23;
                continue;

            case 22:
                target[index] = decoded;
                target = values;
                s = "";
                state = 23;
                index = 24;
                continue;

            case 23:
                target[index] = decoded;
                target = values;
                s = "";
                state = 24;
                index = 25;
                continue;

            case 24:
                target[index] = decoded;
                target = values;
                s = "";
                state = 25;
                index = 26;
                continue;

            case 25:
                target[index] = decoded;
                target = values;
                s = "";
                state = 26;
                index = 27;
                continue;

            case 26:
                target[index] = decoded;
                target = values;
                s = "";
                state = 27;
                index = 28;
                continue;

            case 27:
                target[index] = decoded;
                target = values;
                s = "";
                state = 28;
                index = 29;
                continue;

            case 28:
                target[index] = decoded;
                target = values;
                s = "";
                state = 29;
                index = 30;
                continue;

            case 29:
                target[index] = decoded;
                target = values;
                s = "";
                state = 30;
                index = 31;
                continue;

            case 30:
                target[index] = decoded;
                target = values;
                s = "";
                state = 31;
                index = 32;
                continue;

            case 31:
                target[index] = decoded;
                target = values;
                s = "";
                state = 32;
                index = 33;
                continue;

            case 32:
                target[index] = decoded;
                // The last pass publishes the full table, then creates the shared null instance
                // and the debug handle, which read no table entry while they are built.
                strings = values;
                nullCipher = new RecordCipher();
                debug = Debug.getInstance(fromXorChars(toXorChars("")));
                break;

            default:
                target[index] = decoded;
                target = values;
                s = "";
                state = 0;
                index = 1;
                continue;
            }
            break;
        }
    }

}
