package app.ble;

public interface EcPrivateKey extends EcKey, AsymmetricPrivateKey {

	void send(byte[] src, short srcOff, short srcLen) throws ApduException;

	short receive(byte[] buffer, short length) throws ApduException;
}
