/*
 * Tests the Security helpers through Value binaries: AES-CBC round trips and the messages
 * decryptAESCBC gives for bad lengths and bad padding, RSA round trips with the private key given
 * as a [P, Q] array, as the table from normalizePrivateKeyRSA or with P and Q swapped, and SHA-1
 * of a short input.
 */
package is.hi.snorri.transport;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.junit.Test;

public class SecurityTest {

	/**
	 * 16 bytes, which is an AES-128 key.
	 */
	static final byte[] theKey = "0123456789abcdef".getBytes();

	/**
	 * Turns the outcome of a decryption into a string: the IllegalArgumentException message, or
	 * "accepted".
	 */
	static String rejection(Value theCipher) {
		try {
			Security.decryptAESCBC(theCipher, theKey);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		return "accepted";
	}

	@Test
	public void aesRoundTripAndRejects() {
		Value aPlain = Value.makeBinary("sixteen bytes!!!and more".getBytes());
		Value aCipher = Security.encryptAESCBC(aPlain, theKey);
		// 24 plaintext bytes pad to 32, and one more 16-byte block leads the ciphertext, giving
		// 48.
		assertEquals(48, aCipher.asByteArray().length);
		assertEquals(aPlain, Security.decryptAESCBC(aCipher, theKey));
		// Encrypting the same plaintext twice gives different ciphertexts, yet both decrypt.
		assertNotEquals(aCipher, Security.encryptAESCBC(aPlain, theKey));
		assertEquals(aPlain, Security.decryptAESCBC(Security.encryptAESCBC(aPlain, theKey, new SecureRandom()), theKey));

		// 40 is not a multiple of 16, and 16 bytes is only the leading block with nothing after it
		// to decrypt.
		assertEquals("Invalid ciphertext length", rejection(Value.makeBinary(new byte[40])));
		assertEquals("Invalid ciphertext length", rejection(Value.makeBinary(new byte[16])));
		// The first cipher block chains into the second: its last byte flips a padding byte of 8
		byte[] aBad = aCipher.asByteArray().clone();
		aBad[31] ^= 1;
		assertEquals("Invalid padding", rejection(Value.makeBinary(aBad)));
	}

	@Test
	public void rsaRoundTrip() {
		// A fixed seed makes the two 512-bit primes, and so the 1024-bit modulus, the same on
		// every run.
		Random aRandom = new Random(42);
		BigInteger aP = BigInteger.probablePrime(512, aRandom);
		BigInteger aQ = BigInteger.probablePrime(512, aRandom);
		BigInteger aM = aP.multiply(aQ);
		Value aPrivate = Value.makeArray(new Value[] {Value.makeBinary(aP.toByteArray()), Value.makeBinary(aQ.toByteArray())});
		Value aPlain = Value.makeBinary("a secret".getBytes());

		Value aCipher = Security.encryptRSA(aPlain, Value.makeBinary(aM.toByteArray()));
		// A bare modulus encrypts exactly as the modulus with exponent 65537 does.
		assertEquals(aCipher, Security.encryptRSA(aPlain, aM, BigInteger.valueOf(65537)));
		assertEquals(aPlain, Security.decryptRSA(aCipher, aPrivate));

		Value aTable = Security.normalizePrivateKeyRSA(aPrivate);
		assertEquals(aCipher, Security.encryptRSA(aPlain, aTable));
		assertEquals(aPlain, Security.decryptRSA(aCipher, aTable));
		Value aPQ = Value.makeTable();
		aPQ.put(Value.makeString("P"), aTable.get(Value.makeString("Q")));
		aPQ.put(Value.makeString("Q"), aTable.get(Value.makeString("P")));
		// The swapped table still decrypts, so decryptRSA does not depend on which prime is named
		// P.
		assertEquals(aPlain, Security.decryptRSA(aCipher, aPQ));
	}

	@Test
	public void sha1OfAbc() {
		Value aHash = Security.hashSHA1(Value.makeBinary("abc".getBytes()));
		// %040x pads with leading zeros so the hash always prints as 40 hex digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", String.format("%040x", new BigInteger(1, aHash.asByteArray())));
	}
}
