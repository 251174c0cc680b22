package com.selbevia.origo.statistics;

import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.selbevia.origo.statistics.UI.UiActionEventType;
import com.selbevia.origo.statistics.ble.UnlockEventType;
import com.selbevia.origo.statistics.endpoint.SetupFailedTimedEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsEventTest {

    @Test
    public void failedSetupCarriesItsErrorCodeAndCounter() {
        StatisticsEvent failed = new SetupFailedTimedEvent("INVITE-2",
                new MobileKeysException("no", MobileKeysApiErrorCode.UNKNOWN_INVITATION_CODE, null, null));

        assertEquals("UNKNOWN_INVITATION_CODE", failed.properties().get("Status"));
        assertEquals(sha1("INVITE-2"), failed.properties().get("invitationCodeHash"));
        assertEquals(1, failed.increments().get("Personalization failed count"));
    }

    @Test
    public void applicationSpecificOpeningsAreNamedByWhoOpened() {
        UnlockEventType.openedBy = null;
        assertEquals(UnlockEventType.BLE_APP, UnlockEventType.fromOpeningType(OpeningType.APPLICATION_SPECIFIC));
        UnlockEventType.openedBy = "WIDGET";
        assertEquals(UnlockEventType.BLE_MOB_WIDGET, UnlockEventType.fromOpeningType(OpeningType.APPLICATION_SPECIFIC));
        UnlockEventType.openedBy = "WEAR";
        assertEquals(UnlockEventType.BLE_WATCH_WIDGET, UnlockEventType.fromOpeningType(OpeningType.APPLICATION_SPECIFIC));
        UnlockEventType.openedBy = null;
        assertEquals(UnlockEventType.BLE_TAP_ENHANCED, UnlockEventType.fromOpeningType(OpeningType.PROXIMITY_ENHANCED));

        UiActionEventType.openedBy = "WIDGET";
        assertEquals(UiActionEventType.MOB_WIDGET, UiActionEventType.fromOpeningType(OpeningType.APPLICATION_SPECIFIC));
        UiActionEventType.openedBy = null;
        assertEquals(UiActionEventType.WATCH_WIDGET, UiActionEventType.fromOpeningType(OpeningType.APPLICATION_SPECIFIC));
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
