/*
 * Applies Bouncy Castle primitives to the bytes of Value objects: AES in CBC mode with block
 * padding, raw RSA block operations, and SHA-1 hashing. AES encryption pads the data and chains
 * each 16-byte block through xor before the block cipher; decryption undoes the chaining and then
 * strips the padding. RSA decryption first passes its key through normalizePrivateKeyRSA, which
 * derives any CRT values left out, so a key may be given as just P and Q. IVs come from a
 * caller-supplied SecureRandom or from a shared one created on first use.
 */
package is.hi.snorri.transport;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Encryption functions
 */
public class Security {
	
	private static byte[] pad(byte[] theData) {
		// The pad length is always 1 to 16, never 0, so unpad can always read it from the last
		// byte. For example, 20 bytes gives 20%16=4 and an excess of 12, making 32 bytes that end
		// in twelve bytes of value 12; a 16-byte input gains a whole extra block of 16s.
		int anExcess = 16-(theData.length%16);
		byte[] aResult = new byte[theData.length+anExcess];
		System.arraycopy(theData, 0, aResult, 0, theData.length);
		for (int i=theData.length; i!=aResult.length; i++) {
			aResult[i] = (byte)anExcess;
		}
		return aResult;
	}
	
	private static byte[] unpad(byte[] theData) {
		if (theData.length == 0 || theData.length%16 != 0) {
			throw new IllegalArgumentException("Invalid padded length");
		}
		// The last byte is masked to 0..255 because Java bytes are signed.
		int anExcess = theData[theData.length-1] & 0xff;
		if (anExcess < 1 || anExcess > 16) {
			throw new IllegalArgumentException("Invalid padding");
		}
		for (int i=theData.length-anExcess; i!=theData.length; i++) {
			if ((theData[i] & 0xff) != anExcess) {
				throw new IllegalArgumentException("Invalid padding");
			}
		}
		byte[] aResult = new byte[theData.length-anExcess];
		System.arraycopy(theData, 0, aResult, 0, theData.length-anExcess);
		return aResult;
	}
	
	/**
	 * Combines exactly 16 bytes, one AES block. r may be the same array as a or b, because each
	 * output byte depends only on the input bytes at the same index.
	 */
	private static void xor(byte[] a, int aOffset, byte[] b, int bOffset, byte[] r, int rOffset) {
		for (int i=0; i!=16; i++) {
			r[rOffset+i] = (byte)(a[aOffset+i]^b[bOffset+i]);
		}
	}
	
	// Default randomness for encryption
	static SecureRandom myRand = null;
	
	public static Value encryptAESCBC(Value theValue, byte[] theKey) {
		if (myRand == null) myRand = new SecureRandom();
		return encryptAESCBC(theValue, theKey, myRand);
	}
	
	/**
	 * Output layout is a 16-byte random IV followed by the ciphertext blocks, so a 5-byte value
	 * pads to 16 bytes and yields 32 bytes.
	 */
	public static Value encryptAESCBC(Value theValue, byte[] theKey, SecureRandom theRand) {
		byte[] aPadded = pad(theValue.asByteArray());
		AESFastEngine aCipher = new AESFastEngine();
		aCipher.init(true, new KeyParameter(theKey));
		byte[] aResult = new byte[16+aPadded.length];
		byte[] aBlock = new byte[16];
		theRand.nextBytes(aBlock);
		System.arraycopy(aBlock, 0, aResult, 0, 16);
		// aBlock holds the chaining value: the IV for the first block, and afterwards the previous
		// ciphertext block, which is copied back from aResult.
		for (int i=0; i<aPadded.length; i+=16) {
			xor(aBlock, 0,     aPadded, i,   aBlock, 0);
			aCipher.processBlock(aBlock, 0, aResult, i+16);
			System.arraycopy(aResult, i+16, aBlock, 0, 16);
		}
		return Value.makeBinary(aResult);
	}
	
	public static Value decryptAESCBC(Value theValue, byte[] theKey) {
		byte[] aCrypt = theValue.asByteArray();
		// The minimum of 32 bytes is the IV plus one block. Any valid ciphertext is a multiple of
		// 16 because padding always fills whole blocks.
		if (aCrypt.length < 32 || aCrypt.length%16 != 0) {
			throw new IllegalArgumentException("Invalid ciphertext length");
		}
		AESFastEngine aCipher = new AESFastEngine();
		aCipher.init(false, new KeyParameter(theKey));
		byte[] aResult = new byte[aCrypt.length-16];
		for (int i=0; i<aResult.length; i+=16) {
			// Ciphertext block i sits at offset i+16. After it is decrypted it is xored with the
			// bytes at offset i, which hold the IV for the first block and the previous ciphertext
			// block after that.
			aCipher.processBlock(aCrypt, i+16, aResult, i);
			xor(aResult, i,     aCrypt, i,   aResult, i);
		}
		return Value.makeBinary(unpad(aResult));
	}
	
	public static Value encryptRSA(Value theValue, BigInteger theM, BigInteger theE) {
		RSAKeyParameters aPublicKey = new RSAKeyParameters(false,theM,theE);
		RSAEngine aCipher = new RSAEngine();
		aCipher.init(true, aPublicKey);
		byte[] theData = theValue.asByteArray();
		// The whole byte array is passed to RSAEngine as a single block, so the input must fit
		// within the modulus.
		return Value.makeBinary(aCipher.processBlock(theData, 0, theData.length));
	}
	
	public static Value encryptRSA(Value theValue, Value theKey) {
		BigInteger aM, aE;
		// A binary key is the modulus alone, and the exponent defaults to 65537. BigInteger reads
		// the bytes as big-endian two's complement.
		if (theKey.isBinary()) {
			aM = new BigInteger(theKey.asByteArray());
			aE = BigInteger.valueOf(65537);
		} else {
			// Table {E:..,M:...}
			aM = new BigInteger(theKey.get(Value.makeString("M")).asByteArray());
			Value e = theKey.get(Value.makeString("E"));
			if (e != null) {
				aE = new BigInteger(e.asByteArray());
			} else {
				aE = BigInteger.valueOf(65537);
			}
		}
		return encryptRSA(theValue, aM, aE);
	}
	
	public static Value normalizePrivateKeyRSA(Value theKey) {
		BigInteger aP, aQ, aE, aD, aDP, aDQ, aQINV, aM;
		aM = aD = aDP = aDQ = aQINV = null;
		// An array key supplies only P and Q, with E fixed at 65537. P and Q are swapped when
		// needed so that P is the larger.
		if (theKey.isArray()) {
			// Array {P,Q,...}
			aP = new BigInteger(theKey.get(0).asByteArray());
			aQ = new BigInteger(theKey.get(1).asByteArray());
			aE = BigInteger.valueOf(65537);
			if (aP.compareTo(aQ) < 0) {
				BigInteger t = aP;
				aP = aQ;
				aQ = t;
			}
		} else {
			aP = new BigInteger(theKey.get(Value.makeString("P")).asByteArray());
			aQ = new BigInteger(theKey.get(Value.makeString("Q")).asByteArray());
			Value d = theKey.get(Value.makeString("D"));
			// Each optional table entry is used only when it is present and binary. Otherwise it
			// is left null and derived below.
			if (d != null && d.isBinary()) aD = new BigInteger(d.asByteArray());
			Value dp = theKey.get(Value.makeString("DP"));
			if (dp != null && dp.isBinary()) aDP = new BigInteger(dp.asByteArray());
			Value dq = theKey.get(Value.makeString("DQ"));
			if (dq != null && dq.isBinary()) aDQ = new BigInteger(dq.asByteArray());
			Value qi = theKey.get(Value.makeString("QINV"));
			if (qi != null && qi.isBinary()) aQINV = new BigInteger(qi.asByteArray());
			Value m = theKey.get(Value.makeString("M"));
			if (m != null && m.isBinary()) aM = new BigInteger(m.asByteArray());
			Value e = theKey.get(Value.makeString("E"));
			if (e != null && e.isBinary()) {
				aE = new BigInteger(e.asByteArray());
			} else {
				aE = BigInteger.valueOf(65537);
			}
		}
		BigInteger aONE = BigInteger.valueOf(1);
		BigInteger aPP  = aP.subtract(aONE);
		BigInteger aQQ  = aQ.subtract(aONE);
		// Missing values are derived from P, Q and E. For example, with P=11, Q=3 and E=3: D=3⁻¹
		// mod 20=7, DP=7 mod 10=7, DQ=7 mod 2=1, QINV=3⁻¹ mod 11=4 and M=33. modInverse throws
		// ArithmeticException when no inverse exists.
		if (aD == null)    aD    = aE.modInverse(aPP.multiply(aQQ));
		if (aDP == null)   aDP   = aD.remainder(aPP);
		if (aDQ == null)   aDQ   = aD.remainder(aQQ);
		if (aQINV == null) aQINV = aQ.modInverse(aP);
		if (aM == null)    aM    = aP.multiply(aQ);
		// The result table always holds all eight entries as binary big-endian values, whichever
		// form the input took.
		Value theResult = Value.makeTable();
		theResult.put(Value.makeString("E"), Value.makeBinary(aE.toByteArray()));
		theResult.put(Value.makeString("P"), Value.makeBinary(aP.toByteArray()));
		theResult.put(Value.makeString("Q"), Value.makeBinary(aQ.toByteArray()));
		theResult.put(Value.makeString("M"), Value.makeBinary(aM.toByteArray()));
		theResult.put(Value.makeString("D"), Value.makeBinary(aD.toByteArray()));
		theResult.put(Value.makeString("DP"), Value.makeBinary(aDP.toByteArray()));
		theResult.put(Value.makeString("DQ"), Value.makeBinary(aDQ.toByteArray()));
		theResult.put(Value.makeString("QINV"), Value.makeBinary(aQINV.toByteArray()));
		return theResult;
	}
	
	public static Value decryptRSA(Value theValue, Value theKey) {
		// Normalizing first guarantees that every key read below is present.
		theKey = normalizePrivateKeyRSA(theKey);
		BigInteger aE,aP,aQ,aM,aD,aDP,aDQ,aQINV;
		aE    = new BigInteger(theKey.get(Value.makeString("E")).asByteArray());
		aP    = new BigInteger(theKey.get(Value.makeString("P")).asByteArray());
		aQ    = new BigInteger(theKey.get(Value.makeString("Q")).asByteArray());
		aM    = new BigInteger(theKey.get(Value.makeString("M")).asByteArray());
		aD    = new BigInteger(theKey.get(Value.makeString("D")).asByteArray());
		aDP   = new BigInteger(theKey.get(Value.makeString("DP")).asByteArray());
		aDQ   = new BigInteger(theKey.get(Value.makeString("DQ")).asByteArray());
		aQINV = new BigInteger(theKey.get(Value.makeString("QINV")).asByteArray());
		RSAPrivateCrtKeyParameters aPrivateKey = new RSAPrivateCrtKeyParameters(aM,aE,aD,aP,aQ,aDP,aDQ,aQINV);
		RSAEngine aCipher = new RSAEngine();
		aCipher.init(false, aPrivateKey);
		byte[] theData = theValue.asByteArray();
		return Value.makeBinary(aCipher.processBlock(theData, 0, theData.length));
	}
	
	public static Value hashSHA1(Value theValue) {
		SHA1Digest aDigest = new SHA1Digest();
		byte[] theData = theValue.asByteArray();
		aDigest.update(theData,0,theData.length);
		// SHA-1 produces a 20-byte digest.
		byte[] aResult = new byte[aDigest.getDigestSize()];
		aDigest.doFinal(aResult, 0);
		return Value.makeBinary(aResult);
	}
}
