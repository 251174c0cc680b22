/*
 * Collects the SHA-1 hex hash of the credential serial number for each mobile key that
 * OrigoMobileKeysApi lists. A key without a serial number gets an empty string instead.
 */
package com.selbevia.origo.utils;

import com.selbevia.origo.api.OrigoAdditionalMetadata;
import com.selbevia.origo.api.OrigoMobileKey;
import com.selbevia.origo.api.OrigoMobileKeysApi;

import java.util.ArrayList;
import java.util.List;

public class OrigoMobileKeyUtil {
    public List<String> getCredentialSerialNumberHashes() {
        final List<String> credentialSerialNumberHashes = new ArrayList<>();

        try {
            final OrigoMobileKeysApi origoMobileKeysApi = OrigoMobileKeysApi.getInstance();
            final List<OrigoMobileKey> result = origoMobileKeysApi.getMobileKeys().listMobileKeys();
            for (int i = 0; i < result.size(); i++) {
                // Metadata is looked up by list index i rather than from the OrigoMobileKey
                // object, so the order of entries follows listMobileKeys.
                final String cred = new OrigoAdditionalMetadata(i).getCredentialSerialNumber();
                credentialSerialNumberHashes.add(cred == null ? "" : CryptoUtilKt.sha1HashInHex(cred));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return credentialSerialNumberHashes;
    }
}
