package com.assaabloy.mobilekeys.api.network;

import android.app.Activity;

/**
 * The activity that opens a network reader from an NFC tag, while network openings via NFC are enabled.
 */
public class NfcTagNetworkReaderActivity extends Activity {

    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        NfcTagNetworkReaderActivity.enabled = enabled;
    }
}
