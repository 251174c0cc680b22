package com.selbevia.origo.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbevia.origo.api.OrigoMobileKey;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.api.OrigoMobileKeysException;
import com.selbevia.origo.utils.CryptoUtilKt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AppInstanceIds {

    private static final String APP_IDS_PREFERENCES = "APP_IDS";
    private static final String APP_IDS_UUID = "APP_ID_UUID";
    private static final String APP_IDS_INVITATION_CODE_HASHES = "APP_ID_INVITATION_CODE_HASHES";

    private Set<String> credentialSNs;

    public AppInstanceIds() {
        credentialSNs = new HashSet<>();
    }

    public Set<String> getInvitationCodeHashes(Context context) {
        return Collections.unmodifiableSet(getSharedPreferences(context)
                .getStringSet(APP_IDS_INVITATION_CODE_HASHES, new HashSet<String>()));
    }

    public Set<String> getCredentialSNs() {
        updateCredentialSNs(OrigoMobileKeysApi.getInstance());
        return Collections.unmodifiableSet(credentialSNs);
    }

    public String getInstanceId(Context context) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(context);

        String instanceId = sharedPreferences.getString(APP_IDS_UUID, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(APP_IDS_UUID, instanceId).apply();
        }

        return instanceId;
    }

    public void addInvitationCode(Context context, String invitationCode) {
        String invitationCodeHash = CryptoUtilKt.sha1HashInHex(invitationCode);
        if(invitationCodeHash != null) {
            Set<String> invitationCodeHashes = new HashSet<>(
                    getSharedPreferences(context).getStringSet(APP_IDS_INVITATION_CODE_HASHES, new HashSet<String>()));
            invitationCodeHashes.add(invitationCodeHash);
            getSharedPreferences(context).edit().putStringSet(APP_IDS_INVITATION_CODE_HASHES, invitationCodeHashes).apply();
        }
    }

    private void updateCredentialSNs(OrigoMobileKeysApi mobileKeysApi) {
        try {
            Set<String> credentialSNs = new HashSet<>();
            for (int i = 0; i < mobileKeysApi.getMobileKeys().listMobileKeys().size(); i++) {
                credentialSNs.add(((OrigoMobileKey) mobileKeysApi.getMobileKeys().listMobileKeys().get(i)).getExternalId());
            }
            this.credentialSNs = credentialSNs;
        } catch (OrigoMobileKeysException ignored) {
        }
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_IDS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
