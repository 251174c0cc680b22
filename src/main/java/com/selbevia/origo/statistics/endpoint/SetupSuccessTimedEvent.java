/*
 * PERSONALIZATION statistics event whose only metadata is the SHA-1 hex hash of the invitation
 * code.
 */
package com.selbevia.origo.statistics.endpoint;

import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;
import com.selbevia.origo.utils.CryptoUtilKt;

import java.util.AbstractMap;

public class SetupSuccessTimedEvent extends StatisticsEventImpl {
    static final String INVITATION_CODE_HASH = "invitationCodeHash";
    static final String INVITATION_CODE_HASHES = "Invitation code hashes";
    static final String INVITATION_CODE = "Invitation code";

    public SetupSuccessTimedEvent(String code) {
        // Hashing keeps the plain code out of the event. The key string matches the one in
        // SetupFailedTimedEvent, so success and failure events share the same hash key.
        super(StatisticsEvent.EventType.PERSONALIZATION, new AbstractMap.SimpleEntry<>(INVITATION_CODE_HASH, CryptoUtilKt.sha1HashInHex(code)));
    }

}
