package com.selbevia.origo.api.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import io.reactivex.observers.TestObserver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Client.class, PlayServicesStandIn.FusedLocation.class})
public class OrigoLocationProviderTest {

    @Test
    public void emitsThePhonesLastFixOnceConnectedAndNothingWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        changes(app).assertNoValues();

        for (double[] fix : new double[][]{{59.3293, 18.0686}, {-33.8688, 151.2093}}) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            OrigoLocationProvider provider = changes(app).assertValueCount(1).values().get(0);
            assertEquals(fix[0], provider.getLatitude(), 0);
            assertEquals(fix[1], provider.getLongitude(), 0);
        }
    }

    private static TestObserver<OrigoLocationProvider> changes(Application app) {
        TestObserver<OrigoLocationProvider> changes = new OrigoLocationProvider(app).getLocationChanges().test();
        ShadowLooper.idleMainLooper();
        return changes;
    }
}
