/*
 * Builds a PERSONALIZATION_FAILED statistics event from an invitation code and a
 * MobileKeysException. It records the SHA-1 hex hash of the code, the name of the exception's
 * error code and its stack trace as metadata. It also reports an increment of one on the failure
 * counter.
 */
package com.selbevia.origo.statistics.endpoint;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;
import com.selbevia.origo.utils.CryptoUtilKt;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class SetupFailedTimedEvent extends StatisticsEventImpl {

    private static final String INVITATION_CODE_HASH = "invitationCodeHash";
    private static final String STATUS = "Status";
    private static final String DETAILS = "Details";
    private static final String PERSONALIZATION_FAILED_COUNT = "Personalization failed count";

    public SetupFailedTimedEvent(String code, MobileKeysException mpe) {
        // Only the hash of the code is stored, never the code itself. If mpe or its error code is
        // null, the constructor throws NullPointerException.
        super(StatisticsEvent.EventType.PERSONALIZATION_FAILED, new AbstractMap.SimpleEntry<>(INVITATION_CODE_HASH, CryptoUtilKt.sha1HashInHex(code)), new AbstractMap.SimpleEntry<>(STATUS, mpe.getErrorCode().name()), new AbstractMap.SimpleEntry<>(DETAILS, Arrays.toString(mpe.getStackTrace())));
    }

    @Override
    public Map<String, ? extends Number> increments() {
        // Each failure adds exactly 1 to this counter.
        return Collections.singletonMap(PERSONALIZATION_FAILED_COUNT, 1);
    }
}
