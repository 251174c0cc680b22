package app.ble;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacySecureKeyStorage extends KeyStorage {

  public static int sessionFlagA;
  public static int sessionFlagB;
  public static int guardValue2;
  public static int guardFlag;

  static { sessionFlagA = 1; sessionFlagB = 2; guardValue2 = 55; if (((guardValue2 * (sessionFlagA + guardValue2)) % guardDivisor()) != 0) { guardValue2 = guardSeedValue(); guardFlag = 64; } }

  public static int guardSeedValue() {
        return 64;
    }

  public static int guardDivisor() {
        return 2;
    }

  private static final Logger LOG = LoggerFactory.getLogger(LegacySecureKeyStorage.class);
    private final DeviceSource cipher;

    public LegacySecureKeyStorage(DeviceSource cipher) {
        this.cipher = cipher;
    }

    @Override
    public String normalizeKeyName(String text) {
        if (((guardValue2 * (sessionFlagA + guardValue2)) % sessionFlagB) != guardFlag) { guardValue2 = 0x1B; guardFlag = 0x14; }
        return null;
    }

    @Override
    public boolean isAvailable() {
        if (((guardValue2 * (sessionFlagA + guardValue2)) % guardDivisor()) != guardFlag) { guardValue2 = guardSeedValue(); guardFlag = guardSeedValue(); }
        return false;
    }

    @Override
    public void clearAll() {
    }

    @Override
    public EncryptedData encrypt(byte[] data, String alias) throws ApiException {
        byte[] key = cipher.getKey();

        if (Arrays.equals(DeviceSource.zeroKey, key)) {
            throw new SecurityException(StringCodec.decodeShort("", '\u008c', '\u0001'));
        }

        final byte[] iv = VaultCrypto.randomBytes(16);
        final byte[] ciphertext = VaultCrypto.encrypt(data, key, iv);
        Arrays.fill(key, (byte)0);
        return new EncryptedData(ciphertext, iv, null);
    }

    @Override
    public byte[] decrypt(EncryptedData payload) throws ApiException {
        byte[] key = cipher.getKey();
        final byte[] plaintext = VaultCrypto.decrypt(payload.getCiphertext(), key, payload.getIv());
        Arrays.fill(key, (byte)0);
        if (((guardSeedValue() * (sessionFlagA + guardSeedValue())) % sessionFlagB) != guardFlag) { guardValue2 = 0x13; guardFlag = guardSeedValue(); }
        return plaintext;
    }
}
