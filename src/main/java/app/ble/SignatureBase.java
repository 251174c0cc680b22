package app.ble;

/**
 * Base of the signature and MAC objects of the card runtime.
 */
public abstract class SignatureBase {

    public abstract void initSigner(Key key, byte mode) throws ApduException;

    public abstract void initVerifier(Key key, byte mode, byte[] initData, short initDataOffset, short initDataLength)
            throws ApduException;

    public abstract void updateSignerData(byte[] data, short dataOffset, short dataLength) throws ApduException;

    public abstract short generateSignature(byte[] data, short dataOffset, short dataLength, byte[] result, short resultOffset)
            throws ApduException;

    public abstract boolean verifyDetached(byte[] message, short messageOffset, short messageLength, byte[] signature,
            short signatureOffset, short signatureLength) throws ApduException;

    public abstract short getSignatureLength() throws ApduException;

    public abstract byte getAlgorithm();
}
