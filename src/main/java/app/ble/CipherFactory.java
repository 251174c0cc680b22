package app.ble;

/**
 * Builds the key objects of the card runtime by key type.
 */
public final class CipherFactory {

    private CipherFactory() {
    }

    public static Key create(byte type, short bits, boolean keyEncryption) throws ApduException {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 13:
            case 14:
            case 15:
                return new SymmetricKeyCipher(type, bits);
            case 4:
                return new RsaCipherKey(false, bits);
            case 5:
                return new RsaCipherKey(true, bits);
            case 6:
                return new RsaKeyCipher(bits);
            case 7:
                return new DsaKeyMaterial(type, bits);
            case 8:
                return new DsaSignerKey(bits);
            case 9:
            case 11:
                return new EcPublicKeySession(type, bits);
            case 10:
            case 12:
                return new EcKeyCipher(type, bits);
            default:
                ApduException.throwException((short) 3);
                return null;
        }
    }
}
