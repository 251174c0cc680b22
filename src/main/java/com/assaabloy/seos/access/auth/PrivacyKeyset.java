package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.HexUtils;

/** The keyset a session selects and authenticates with: its key reference and its keys. */
public abstract class PrivacyKeyset {

    /** The keys of an ADF that has not been personalised. */
    static final SymmetricKeyPair GENESIS_KEYS = new SymmetricKeyPair(
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("404142434445464748494A4B4C4D4E4F")),
            new SymmetricKeyBc(EncryptionAlgorithm.AES_128, HexUtils.toBytes("505152535455565758595A5B5C5D5E5F")));

    private final byte keyReference;
    private final SymmetricKeyPair keys;

    protected PrivacyKeyset(byte keyReference, SymmetricKeyPair keys) {
        this.keyReference = keyReference;
        this.keys = keys;
    }

    public byte keyReference() {
        return keyReference;
    }

    public SymmetricKeyPair keys() {
        return keys;
    }
}
