package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

/** Selection without privacy: the ADF's keyset of the given number, with the genesis keys. */
public class DisabledPrivacyKeyset extends PrivacyKeyset {

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        super(keyNumber.reference(), GENESIS_KEYS);
    }
}
