package com.assaabloy.mobilekeys.api.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * The app's NFC host card emulation service; the SDK enables and checks it as a component.
 * Its APDU handling belongs to the NFC opening path.
 */
public class HceService extends HostApduService {

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
    }
}
