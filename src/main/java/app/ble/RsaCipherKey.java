/*
 * Holds an RSA modulus and exponent as two byte buffers that can be filled from parameters or raw
 * bytes and read back out. getKeyParameters turns them back into BouncyCastle parameters and fails
 * until both buffers are ready. One class covers both public and private keys, using the
 * privateKey flag and a size limit in bits.
 */
package app.ble;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class RsaCipherKey extends AbstractKey implements AsymmetricPublicKey, RsaKey {

	public KeyBuffer modulus = new KeyBuffer();

	public KeyBuffer exponent = new KeyBuffer();

	public boolean privateKey;

	public RsaCipherKey(RSAKeyParameters params) {
		// The key size is the modulus bit length, so a 2048-bit modulus gives a lengthLimit of
		// 2048.
		this(params.isPrivate(), (short) params.getModulus().bitLength());
		init(params);
	}

	public RsaCipherKey(boolean privateKey, short size) {
		this.privateKey = privateKey;
		this.lengthLimit = size;
		// The mode id is 5 for a private key and 4 for a public one.
		this.modeId = privateKey ? (byte) 5 : (byte) 4;
	}

	public static KeyGenerationParameters createKeyGenParams(short length, SecureRandom random) {
		// public exponent 0x10001 (65537)
		BigInteger BigInt = new BigInteger("10001", 16);
		// Certainty 80 sets how many primality tests generated primes must pass.
		return new RSAKeyGenerationParameters(BigInt, random, length, 80);
	}

	@Override
	public void init(CipherParameters params) {

		modulus.setBigInteger(((RSAKeyParameters) params).getModulus());
		exponent.setBigInteger(((RSAKeyParameters) params).getExponent());
	}

	@Override
	public boolean isInitialized() {
		return exponent.isReady() && modulus.isReady();
	}

	@Override
	public short decryptChunk(byte[] dest, short destOffset) {
		// Writes the exponent bytes at the offset and returns what the buffer copy returns.
		return exponent.copyTo(dest, destOffset);
	}

	@Override
	public KeyGenerationParameters createKeyGenerationParameters(SecureRandom random) {
		// Private keys always use the default exponent; a public key reuses its stored exponent
		// once it is ready.
		if (privateKey) {
			return createKeyGenParams(lengthLimit, random);
		}
		if (exponent.isReady()) {
			return new RSAKeyGenerationParameters(exponent.toBigInteger(), random, lengthLimit, 80);
		}
		return createKeyGenParams(lengthLimit, random);
	}

	@Override
	public short encryptChunk(byte[] dest, short destOffset) {
		// Writes the modulus bytes in the same way.
		return modulus.copyTo(dest, destOffset);
	}

	@Override
	public void reset() {
		exponent.clearValue();
		modulus.clearValue();
	}

	@Override
	public CipherParameters getKeyParameters() {
		if (!isInitialized()) {
			ApduException.throwException((short) 2);
		}
		return new RSAKeyParameters(privateKey, modulus.toBigInteger(), exponent.toBigInteger());
	}

	@Override
	public void decryptInto(byte[] src, short srcOffset, short srcSize) throws ApduException {
		// Raw bytes written here become the exponent; encryptInto writes the modulus instead.
		exponent.storeBytes(src, srcOffset, srcSize);
	}

	@Override
	public void encryptInto(byte[] src, short srcOffset, short srcLength) throws ApduException {
		modulus.storeBytes(src, srcOffset, srcLength);
	}
}
