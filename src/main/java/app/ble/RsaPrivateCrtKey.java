package app.ble;

/** An RSA private key in CRT form. */
public interface RsaPrivateCrtKey extends AsymmetricPrivateKey {

    void updateP(byte[] inBuffer, short inOffset, short length) throws ApduException;

    void updateQ(byte[] inBuffer, short inOffset, short length) throws ApduException;

    void updateDp(byte[] inBuffer, short inOffset, short length) throws ApduException;

    void updateDq(byte[] inBuffer, short inOffset, short length) throws ApduException;

    void updateQInv(byte[] inBuffer, short inOffset, short length) throws ApduException;

    short processP(byte[] outBuffer, short outOffset);

    short processQ(byte[] outBuffer, short outOffset);

    short processDp(byte[] outBuffer, short outOffset);

    short processDq(byte[] outBuffer, short outOffset);

    short processQInv(byte[] outBuffer, short outOffset);
}
