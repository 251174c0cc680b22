package app.ble;

public interface SecureChannel3 extends DataChannel, AsymmetricPrivateKey {

	void send(byte[] src, short srcOff, short srcLen) throws ApduException;

	short receive(byte[] buffer, short length) throws ApduException;
}
