package com.selbevia.origo.api.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import com.google.android.gms.common.GoogleApiAvailability;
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
        // The app's merged manifest carries this from play-services-basement.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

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
