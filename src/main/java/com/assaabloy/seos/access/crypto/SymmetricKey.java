package com.assaabloy.seos.access.crypto;

/** A symmetric key: CBC encryption and decryption, and CMAC. */
public interface SymmetricKey {

    EncryptionAlgorithm encryptionAlgorithm();

    /** CBC encryption from the IV; with {@code pad}, ISO 7816-4 padding is added first. */
    byte[] encrypt(byte[] data, byte[] iv, boolean pad);

    /** CBC decryption from the IV; with {@code pad}, the ISO 7816-4 padding is removed. */
    byte[] decrypt(byte[] data, byte[] iv, boolean pad);

    /** The full CMAC of the data. */
    byte[] cmac(byte[] data);
}
