package com.assaabloy.mobilekeys.api.hce;

import android.nfc.cardemulation.HostApduService;

/**
 * The SDK's card-emulation (HCE) service, which the reader controller turns on and off as a component.
 */
public abstract class HceService extends HostApduService {
}
