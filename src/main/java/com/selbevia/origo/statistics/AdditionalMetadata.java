package com.selbevia.origo.statistics;

import com.selbevia.origo.api.OrigoAdditionalMetadata;
import com.selbevia.origo.api.OrigoMobileKey;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.api.OrigoMobileKeysException;
import com.selbevia.origo.utils.CryptoUtilKt;

import org.bouncycastle.util.encoders.Base64;

public class AdditionalMetadata {

    public static final int ACCESS_TOKEN_TAG = 0xC;
    public static final int TITLE_TAG = 0xD;
    public static final int NAME_TAG = 0xE;
    public static final int CREDENTIAL_SERIAL_NUMBER_TAG = 0xF;

    private final String accessToken;
    private final String title;
    private final String name;
    private final String credentialSerialNumber;

    public AdditionalMetadata(int credentialIndex) throws OrigoMobileKeysException {
        this(
                ((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(ACCESS_TOKEN_TAG) == null ? null : Base64.toBase64String(((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(ACCESS_TOKEN_TAG)),
                ((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(TITLE_TAG) == null ? null : CryptoUtilKt.bytesToISO8859String(((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(TITLE_TAG)),
                ((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(NAME_TAG) == null ? null : CryptoUtilKt.bytesToISO8859String(((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(NAME_TAG)),
                ((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(CREDENTIAL_SERIAL_NUMBER_TAG) != null
                        ? OrigoAdditionalMetadata.bytesToHexString(((OrigoMobileKey) OrigoMobileKeysApi.getInstance().getMobileKeys().listMobileKeys().get(credentialIndex)).getAdditionalMetadata(CREDENTIAL_SERIAL_NUMBER_TAG)) : null);

    }

    private AdditionalMetadata(String accessToken, String title, String name, String credentialSerialNumber) {
        this.title = title;
        this.name = name;
        this.accessToken = accessToken;
        this.credentialSerialNumber = credentialSerialNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasPhotoIDAccessToken() {
        return accessToken != null;
    }

    public boolean hasAdditionalMetadata() {
        return hasPhotoIDAccessToken() || title != null || name != null;
    }

    public String getCredentialSerialNumber() {
        return credentialSerialNumber;
    }
}
