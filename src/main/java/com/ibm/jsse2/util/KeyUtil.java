/*
 * Derives key sizes in bits and range-checks Diffie-Hellman public values. getKeySize first takes
 * the key's own size report, then falls back to a measure chosen by key type. validateKey and
 * validateKeySpec both send DH inputs to one shared check of p and y. Error texts come from a
 * static messages table that decode fills when the class loads.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

	/**
	 * Get key size from a Key instance
	 * 
	 * @param key
	 *            the JCE Key instance
	 * @return the key size; or -1 if the
	 *         underlying key does not have a key size
	 */
	public static final int getKeySize(Key key) {

		// -1 is returned for key types that no branch below recognises, and for a secret key whose
		// format or encoding doesn't qualify.
		int size = -1;

		if (key instanceof KeySizeProvider) {
			try {
				size = ((KeySizeProvider) key).getKeySize();
			}
			catch (UnsupportedOperationException uoe) {
				// just use regular path
			}
			// A negative report, or an UnsupportedOperationException, falls through to the
			// type-based measures below.
			if (size >= 0) {
				return size;
			}
		}

		if (key instanceof SecretKey) {
			SecretKey sk = (SecretKey) key;
			String format = sk.getFormat();
			// Only a secret key whose format equals messages[3] and that has a non-null encoding
			// is measured; any other secret key keeps -1.
			if (messages[3].equals(format) && sk.getEncoded() != null) {
				// Encoded byte length times 8, so a 16-byte encoding gives 128.
				size = sk.getEncoded().length * 8;
			}
		}
		else if (key instanceof RSAKey) {
			RSAKey pubk = (RSAKey) key;
			try {
				size = pubk.getModulus().bitLength();
			}
			catch (UnsupportedOperationException uoe) {
				// just use regular path
			}
		}
		else if (key instanceof ECKey) {

			// The EC size is the bit length of the curve's group order.
			size = ((ECKey) key).getParams().getOrder().bitLength();
		}
		else if (key instanceof DSAKey) {

			size = ((DSAKey) key).getParams().getP().bitLength();
		}
		else if (key instanceof DHKey) {

			size = ((DHKey) key).getParams().getP().bitLength();
		}

		return size;
	}

	/**
	 * A null key raises NullPointerException, and keys that aren't DH public keys pass without any
	 * check.
	 */
	public static final void validateKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new NullPointerException(messages[4]);
		}

		if (key instanceof DHPublicKey) {
			validateDhPublicKey((DHPublicKey) key);
		}
	}

	public static final void validateKeySpec(KeySpec spec) throws InvalidKeyException {
		if (spec == null) {
			throw new NullPointerException(messages[5]);
		}

		if (spec instanceof DHPublicKeySpec) {
			validateDhPublicKeySpec((DHPublicKeySpec) spec);
		}
	}

	private static void validateDhPublicKey(DHPublicKey key) throws InvalidKeyException {
		DHParameterSpec params = key.getParams();
		BigInteger p = params.getP();
		BigInteger g = params.getG();
		BigInteger y = key.getY();

		checkDhParameters(p, g, y);
	}

	private static void validateDhPublicKeySpec(DHPublicKeySpec spec) throws InvalidKeyException {
		BigInteger p = spec.getP();
		BigInteger g = spec.getG();
		BigInteger y = spec.getY();

		checkDhParameters(p, g, y);
	}

	private static void checkDhParameters(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {

		// y must be in the range (1, p-1) for the key to be valid
		BigInteger yLowerBound = BigInteger.ONE;
		// Both bounds are exclusive: for p = 23, y must be 2 through 21, and y = 1 or y = 22 is
		// rejected.
		BigInteger yUpperBound = p.subtract(BigInteger.ONE);

		if (y.compareTo(yLowerBound) <= 0) {
			throw new InvalidKeyException(messages[1]);
		}

		if (y.compareTo(yUpperBound) >= 0) {
			throw new InvalidKeyException(messages[0]);
		}

		// p must not be a multiple of y
		if (p.remainder(y).equals(BigInteger.ZERO)) {
			throw new InvalidKeyException(messages[2]);
		}
	}

	private static final String[] messages;
	static {
		String[] strings = new String[6];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		messages = strings;
	}

	// Decodes an obfuscated message string.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		// Each char is XORed with one of five masks chosen by its index mod 5, so index 7 uses 34.
		// An empty input gives an empty string.
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 24;
				break;
			case 1:
				mask = 48;
				break;
			case 2:
				mask = 34;
				break;
			case 3:
				mask = 124;
				break;
			default:
				mask = 66;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
}
