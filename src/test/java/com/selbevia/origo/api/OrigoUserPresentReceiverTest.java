package com.selbevia.origo.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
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
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(1, unlocks.get());

        receiver.unRegister();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(1, unlocks.get());
    }
}
