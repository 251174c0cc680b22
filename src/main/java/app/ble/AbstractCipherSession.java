/*
 * Wraps an encryption key and a MAC key for one session: encrypt and decrypt both go through the
 * encryption key with the same stored IV and padding choice on every call, while cmac goes through
 * the MAC key.
 */
package app.ble;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

public abstract class AbstractCipherSession implements SecureMessagingChannel {

  private final SymmetricKey encryptionKey;
  private final SymmetricKey macKey;
  private final boolean usePadding;
  private final byte[] iv;

  public AbstractCipherSession(SymmetricKey encryptionKey, SymmetricKey macKey,
      boolean usePadding, byte[] iv) {
    this.encryptionKey = encryptionKey;
    this.macKey = macKey;
    this.usePadding = usePadding;
    // The IV kept is whatever ArrayUtils.copy returns for the caller's array, and it stays fixed
    // for the life of the session.
    this.iv = ArrayUtils.copy(iv);
  }

  @Override
  public byte[] encrypt(byte[] data) {
    return this.encryptionKey.encrypt(data, this.iv, this.usePadding);
  }

  public SymmetricKey getMacKey() {
    return this.macKey;
  }

  public byte[] cmac(byte[] data) {
    return this.macKey.cmac(data);
  }

  @Override
  public byte[] decrypt(byte[] data) {
    return this.encryptionKey.decrypt(data, this.iv, this.usePadding);
  }

  public SymmetricKey getEncryptionKey() {
    return this.encryptionKey;
  }
}
