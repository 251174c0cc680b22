/*
 * Computes and checks CBC MACs with Bouncy Castle's CBCBlockCipherMac, over a block cipher
 * supplied by a SymmetricKeyCipher key. The constructor maps the mode to a MAC length and a
 * padding. initSigner or initVerifier must run before any MAC call; until then those calls fail
 * with status 4. Each generate or verify call finishes the MAC and then resets it, so the same key
 * can be used again for the next message.
 */
package app.ble;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * CBC block cipher MAC whose length and padding are chosen by the mode.
 */
public class CbcMacCipher extends SignatureBase{

	public short macBitSize;
	public byte mode;
	public BlockCipherPadding padding;
	public boolean initialized;
	public Mac mac;


	public CbcMacCipher(byte mode) {
		this.mode  = mode;

		// the mode selects the MAC length in bits and the padding
		switch (mode){

		// Modes 1, 2 and 18 use no padding. Modes 3 and 4 use zero-byte padding, 5 and 6 use ISO
		// 7816-4 padding, and 7 and 8 use PKCS7 padding. Among modes 1 to 8, odd modes give 32
		// bits and even modes give 64 bits, while mode 18 gives 128 bits. Any other mode raises
		// status 3.
		case 2:	{
			macBitSize = 64; padding = null;
			}	break;

		case 1:	{
			macBitSize = 32; padding = null;
			}	break;

			case 18:	{
				macBitSize = 128; padding = null;
			}	break;
		
		case 4:	{
			macBitSize = 64; padding = new ZeroBytePadding();
			}	break;
		
		case 3:	{
			macBitSize = 32; padding = new ZeroBytePadding();
			}	break;
		
		case 6:	{
			macBitSize = 64; padding = new ISO7816d4Padding();
			}	break;
		
		case 5:	{
			macBitSize = 32; padding = new ISO7816d4Padding();
			}	break;
		
		case 8:	{
			macBitSize = 64; padding = new PKCS7Padding();
			}	break;
		
		case 7:	{
			macBitSize = 32; padding = new PKCS7Padding();
			}	break;
		
		default:
			ApduException.throwException((short) 3);
		}
	}


	@Override
	public void initVerifier(Key provider, byte algorithm, byte[] in1, short in2, short in3) throws ApduException {

		if (provider == null)
			ApduException.throwException((short) 2);

		if (!provider.isInitialized())
			ApduException.throwException((short) 2);

		if ( ! (provider instanceof SymmetricKeyCipher))
			ApduException.throwException((short) 1);


		// The IV length must be 16 bytes for mode 18 and 8 bytes otherwise. For example, mode 2
		// with in3 = 16 fails with status 1. The IV is read from in1 starting at offset in2.
		if (in3 != (mode == 18 ? 16 : 8))
			ApduException.throwException((short) 1);


		final SymmetricKeyCipher p = (SymmetricKeyCipher) provider;
		BlockCipher cipher = p.createBlockCipher();

		// A new MAC object is built on every init, so any earlier key or partial input is dropped.
		mac = new CBCBlockCipherMac(cipher, macBitSize, padding);
		mac.init(new ParametersWithIV(p.getKeyParameters(),in1,in2,in3));
		
		initialized = true;
	}

	@Override
	public short generateSignature(byte[] in, short in1, short in2, byte[] in3, short in4) throws ApduException {
		
		if (!initialized)
			ApduException.throwException((short) 4);
		
		// the unpadded modes need whole blocks
		if ((mode == 2 || mode == 1) && in2 % 8 !=0)
			ApduException.throwException((short) 5);

		// For modes 1 and 2 the length must be a whole number of 8-byte blocks. For example, in2 =
		// 12 gives 12 % 8 = 4 and fails with status 5 before any data is fed.
		mac.update(in,in1,in2);
		// Writes the MAC into in3 starting at in4 and returns the number of bytes written, for
		// example 8 for a 64-bit mode. Any data passed earlier through updateSignerData is
		// included.
		short result = (short) mac.doFinal(in3,in4);
		mac.reset();

		return result;
	}

	@Override
	public short getSignatureLength() throws ApduException {
		if (!initialized)
			ApduException.throwException((short) 4);
		
		// The result is in bytes, for example 4 for a 32-bit mode.
		return (short) mac.getMacSize();
	}

	@Override
	public void initSigner(Key provider, byte algorithm) throws ApduException {
		
		
		if (provider == null)
			ApduException.throwException((short) 2);
		
		if (!provider.isInitialized())
			ApduException.throwException((short) 2);
		
		if ((provider instanceof SymmetricKeyCipher) == false)
			ApduException.throwException((short) 1);
		
		
		final SymmetricKeyCipher p = (SymmetricKeyCipher) provider;

		// Unlike initVerifier, no IV parameter is passed here.
		mac = new CBCBlockCipherMac(p.createBlockCipher(), macBitSize, padding);
		mac.init(p.getKeyParameters());
		
		initialized = true;

	}

	@Override
	public boolean verifyDetached(byte[] in, short in1, short in2, byte[] in3, short in4, short in5) throws ApduException {
		if (!initialized)
			ApduException.throwException((short) 4);

		// the unpadded modes need whole blocks
		if ((mode == 2 || mode == 1) && in2 % 8 !=0)
			ApduException.throwException((short) 5);

		mac.update(in,in1,in2);
		// The buffer holds macBitSize / 8 bytes, for example 4 for mode 1. Exactly that many bytes
		// of in3, starting at in4, are compared.
		byte[] actual = CryptoHub.newByteArray((short) (macBitSize / 8), (byte) 1);
		mac.doFinal(actual, 0);
		mac.reset();

		return ArrayOps.compare(actual, (short) 0,in3,in4, (short) actual.length) == 0;
	}

	@Override
	public byte getAlgorithm() {
		return mode;
	}

	@Override
	public void updateSignerData(byte[] input, short offset, short length) throws ApduException {
		if (!initialized)
			ApduException.throwException((short) 4);

		mac.update(input,offset,length);
	}
}
