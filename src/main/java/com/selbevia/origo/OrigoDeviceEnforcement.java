package com.selbevia.origo;

import android.text.TextUtils;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.selbevia.origo.api.OrigoAdditionalMetadata;

import java.util.List;

public class OrigoDeviceEnforcement {
    private static final int ENFORCEMENT_TAG = 16;
    private static final String ENFORCEMENT_POLICY_DATA_VALUE = "01";
    private boolean isDeviceEnforcementEnabled = false;

    /**
     * Check if Device Enforcement policy is enabled
     * @return true, if enabled. false otherwise.
     */
    public boolean isDeviceEnforcementEnabled() {
        return isDeviceEnforcementEnabled;
    }

    /**
     * Check a list of Mobile Keys and set Device Enforcement enabled flag to true
     * if any key carries the Device Enforcement policy value, otherwise set the flag to false
     * @param mobileKeyList list of Mobile Keys
     */
    public void setDeviceEnforcement(List<MobileKey> mobileKeyList) {
        isDeviceEnforcementEnabled = false;
        for (MobileKey key : mobileKeyList) {
            String deviceEnforcementData = OrigoAdditionalMetadata.bytesToHexString(key.getAdditionalMetadata(ENFORCEMENT_TAG));
            if (!TextUtils.isEmpty(deviceEnforcementData) && ENFORCEMENT_POLICY_DATA_VALUE.equals(deviceEnforcementData)) {
                isDeviceEnforcementEnabled = true;
                break;
            }
        }
    }
}
