package com.selbevia.origo.api;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.selbevia.origo.statistics.AdditionalMetadata;

/**
 * The Origo name of the additional metadata (tags 0xC-0xF) of the key at an index.
 */
public class OrigoAdditionalMetadata extends AdditionalMetadata {

    public OrigoAdditionalMetadata(int credentialIndex) throws OrigoMobileKeysException {
        super(credentialIndex);
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? "" : HexUtils.toHex(bytes);
    }
}
