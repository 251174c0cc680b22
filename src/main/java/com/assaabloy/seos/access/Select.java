package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;

/** What a session selects: an ADF by its OID, or the global ADF of an empty Seos. */
public final class Select {
    private final Oid adf;

    private Select(Oid adf) {
        this.adf = adf;
    }

    public static Select extendedSelectAdf(Oid adf) {
        return new Select(adf);
    }

    public static Select selectEmptySeos() {
        return new Select(null);
    }

    ApduCommand command(byte keyReference) {
        if (adf == null) {
            return SeosApduFactory.selectGlobalAdfWithResponseCommand(keyReference);
        }
        return SeosApduFactory.selectAdfCommand(keyReference, new byte[][] {adf.seosData()});
    }
}
