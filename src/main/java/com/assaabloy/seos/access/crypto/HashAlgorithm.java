package com.assaabloy.seos.access.crypto;

/** The hash of a session key derivation. */
public enum HashAlgorithm {
    SHA_1,
    SHA_256
}
