/*
 * Holds a DSA private key. The secret x is kept in a KeyBuffer, and the domain parameters are held
 * by the parent class. The key counts as initialized only when the parent is initialized and x is
 * ready. getKeyParameters joins x with the parent's DSA parameters.
 */
package app.ble;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;

public class DsaSignerKey extends DsaKeyMaterial implements DsaPrivateKey {

	public KeyBuffer x = new KeyBuffer();

	public DsaSignerKey(DSAPrivateKeyParameters keyData) {
		// The key length is the bit length of p, for example 1024 for a 1024-bit p.
		super((byte) 8, (short) keyData.getParameters().getP().bitLength());
		init(keyData);
	}

	public DsaSignerKey (short keyLength){
		super((byte) 8,keyLength);
	}

	@Override
	public void update(byte[] buffer, short offset, short length) throws ApduException {
		x.storeBytes(buffer,offset,length);
	}

	@Override
	public CipherParameters getKeyParameters() {

		if (!isInitialized())
			ApduException.throwException((short) 2);

		return new DSAPrivateKeyParameters(x.toBigInteger(),((DSAKeyParameters)super.getKeyParameters()).getParameters());
	}

	@Override
	public boolean isInitialized() {
		return super.isInitialized() && x.isReady();
	}

	@Override
	public short sign(byte[] response, short responseOffset) {
		return x.copyTo(response,responseOffset);
	}

	@Override
	public void reset() {
		super.reset();
		// x is cleared after the parent resets, so isInitialized then reports false.
		x.clearValue();
	}

	@Override
	public void init(CipherParameters keyData){
		super.init(keyData);
		x.setBigInteger(((DSAPrivateKeyParameters)keyData).getX());
	}
}
