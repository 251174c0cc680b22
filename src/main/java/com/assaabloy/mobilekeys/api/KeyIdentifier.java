package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

/** Identifies a mobile key in the vault: the OID of its ADF. */
public interface KeyIdentifier {

    Oid oid();
}
