package com.selbevia.origo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrigoUserPresentReceiverTest {

    @Test
    public void tellsTheListenerOfEachUnlockWhileRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger unlocks = new AtomicInteger();
        OrigoUserPresentReceiver receiver = new OrigoUserPresentReceiver(unlocks::incrementAndGet, app);

        receiver.register();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(1, unlocks.get());

        receiver.unRegister();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(1, unlocks.get());
    }

    @Test
    public void reportsTheKeyguardWhileItRestrictsInput() {
        Application app = RuntimeEnvironment.getApplication();
        OrigoUserPresentReceiver receiver = new OrigoUserPresentReceiver(() -> { }, app);
        assertFalse(receiver.isKeyGuardVisisble());
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        assertTrue(receiver.isKeyGuardVisisble());
    }
}
