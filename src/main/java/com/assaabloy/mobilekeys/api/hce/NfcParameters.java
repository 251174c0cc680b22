package com.assaabloy.mobilekeys.api.hce;

/**
 * NFC (HCE) settings handed to the reader connection controller.
 */
public class NfcParameters {
}
