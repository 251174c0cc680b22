/*
 * Wraps the BouncyCastle RSA engine behind the byte-array cipher API and collects input into one
 * block-sized buffer. read must come first: it sets the key and direction and allocates the
 * buffer. encode appends input to that buffer, and decode appends the last input before running
 * one RSA block. Each step reports errors through ApduException codes.
 */
package app.ble;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public class RsaCipher extends CipherBase {

	public byte[] buffer;
	public short bufferOffset;
	public AsymmetricBlockCipher engine;
	public byte mode;
	public BlockCipherPadding padding;
	public boolean initialized;

	/**
	 * Any id other than 12 reports code 3 and leaves the engine unset.
	 */
	public RsaCipher(byte id) {
		this.mode = id;
		// only mode 12 is supported
		if (mode != 12) {
			ApduException.throwException((short) 3);
			return;
		}

		engine = new RSAEngine();
		padding = null;
	}

	@Override
	public byte getType() {
		return mode;
	}

	@Override
	public void write(Key mac, byte algorithm, byte[] input, short start, short len) throws ApduException {
		ApduException.throwException((short) 1);
	}

	@Override
	public short encode(byte[] message, short offset, short len, byte[] macValue, short macValueOffset)
			throws ApduException {

		if (!initialized) {
			ApduException.throwException((short) 4);
		}
		// The buffer holds exactly one engine input block, so the total input over all calls
		// cannot exceed it; a 256-byte block that already holds 200 bytes accepts at most 56 more.
		if (len > (buffer.length - bufferOffset)) {
			ApduException.throwException((short) 5);
		}

		// The copy returns the end offset, which becomes the new fill level and the value
		// returned.
		bufferOffset = ArrayOps.copy(message, offset, buffer, bufferOffset, len);

		return bufferOffset;
	}

	@Override
	public short decode(byte[] inValue, short inOffset, short len, byte[] outValue, short outValueOffset)
			throws ApduException {
		if (!initialized) {
			ApduException.throwException((short) 4);
		}

		// The output must have room for a full output block after its offset.
		if (outValue.length - outValueOffset < engine.getOutputBlockSize()) {
			ApduException.throwException((short) 5);
		}
		encode(inValue, inOffset, len, outValue, outValueOffset);

		// A short block needs padding; as padding is null from the constructor, 200 of 256 bytes
		// reports code 5.
		if (bufferOffset < engine.getInputBlockSize() && padding == null) {
			ApduException.throwException((short) 5);
		} else if (bufferOffset < engine.getInputBlockSize()) {
			padding.addPadding(buffer, bufferOffset);
		}

		// Reset before processing, so the next block starts from an empty buffer.
		bufferOffset = 0;
		byte[] outBuf;
		try {
			outBuf = engine.processBlock(buffer, (short) 0, (short) buffer.length);
		} catch (InvalidCipherTextException e) {
			ApduException.throwException((short) 5);
			return -1;
		}

		// Returns only the number of bytes written, found by subtracting the start offset from the
		// copy's end offset.
		return (short) (ArrayOps.copy(outBuf, (short) 0, outValue, outValueOffset, (short) outBuf.length) - outValueOffset);
	}

	@Override
	public void read(Key stream, byte algorithm) throws ApduException {

		if (stream == null) {
			ApduException.throwException((short) 2);
		}

		if (!stream.isInitialized()) {
			ApduException.throwException((short) 2);
		}

		if (!(stream instanceof KeyParametersProvider)) {
			ApduException.throwException((short) 1);
		}

		// Algorithm 2 puts the engine into encryption mode and any other value into decryption;
		// the buffer is then sized to that mode's input block.
		engine.init(algorithm == 2, ((KeyParametersProvider) stream).getKeyParameters());
		buffer = CryptoHub.newByteArray((short) engine.getInputBlockSize(), (byte) 2);
		bufferOffset = 0;
		initialized = true;
	}
}
