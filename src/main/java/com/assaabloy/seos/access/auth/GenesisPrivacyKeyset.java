package com.assaabloy.seos.access.auth;

/** The genesis keyset, which every Seos applet holds before it is personalised. */
public class GenesisPrivacyKeyset extends PrivacyKeyset {

    public GenesisPrivacyKeyset() {
        super((byte) 0x01, GENESIS_KEYS);
    }
}
