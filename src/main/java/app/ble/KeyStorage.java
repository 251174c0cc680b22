package app.ble;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Key storage that encrypts the vault data at rest: the Android keystore ({@link SecureKeyStorage}) or,
 * before Android 6, the device key ({@link LegacySecureKeyStorage}).
 */
public abstract class KeyStorage {

    public abstract String normalizeKeyName(String keyName);

    public abstract boolean isAvailable();

    public abstract void clearAll();

    public abstract EncryptedData encrypt(byte[] data, String alias) throws ApiException;

    public abstract byte[] decrypt(EncryptedData encryptedData) throws ApiException;
}
