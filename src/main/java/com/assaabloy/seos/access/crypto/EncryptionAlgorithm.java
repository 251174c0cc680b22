package com.assaabloy.seos.access.crypto;

/** The block cipher of a Seos key, with its Seos algorithm identifier. */
public enum EncryptionAlgorithm {
    AES_128((byte) 0x09, 16, 16);

    private final byte algorithmId;
    private final int blockSize;
    private final int keySize;

    EncryptionAlgorithm(byte algorithmId, int blockSize, int keySize) {
        this.algorithmId = algorithmId;
        this.blockSize = blockSize;
        this.keySize = keySize;
    }

    public byte algorithmId() {
        return algorithmId;
    }

    /** Block size in bytes. */
    public int blockSize() {
        return blockSize;
    }

    /** Key size in bytes. */
    public int keySize() {
        return keySize;
    }
}
