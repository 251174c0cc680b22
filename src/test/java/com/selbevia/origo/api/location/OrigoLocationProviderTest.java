package com.selbevia.origo.api.location;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import io.reactivex.observers.TestObserver;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrigoLocationProviderTest {

    @Test
    public void connectsItsPlayServicesClientUpToTheConnectionResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrigoLocationProvider provider = new OrigoLocationProvider(app);
        TestObserver<OrigoLocationProvider> changes = provider.getLocationChanges().test();

        // No Play services app here: the client's availability check fails and reports on the main thread.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OrigoLocationProvider");
        for (int i = 0; i < 200 && logs.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            logs = ShadowLog.getLogsForTag("OrigoLocationProvider");
        }
        assertEquals("onConnectionFailed()", logs.get(0).msg);
        changes.assertNoValues();
    }
}
