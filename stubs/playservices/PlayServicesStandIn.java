package playservices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClientEventManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the Google Play services app, which the Robolectric host lacks: Robolectric shadows of the
 * Play services 17.0.0 classes the tree builds (the real classes stay in the build). {@link Client} is the
 * client that {@code GoogleApiClient.Builder.build()} makes: {@code connect()} finds the app there, so the
 * client's own event manager calls the app's {@code ConnectionCallbacks.onConnected} on the client's looper.
 * {@link FusedLocation} is {@code LocationServices.FusedLocationApi}: {@code getLastLocation(client)} answers
 * the phone's own newest last known location from its {@code LocationManager}, null when it has none, and
 * throws SecurityException when the app holds no location permission, as the app does.
 * Use with {@code @Config(shadows = {PlayServicesStandIn.Client.class, PlayServicesStandIn.FusedLocation.class})}.
 */
public final class PlayServicesStandIn {

    private PlayServicesStandIn() {
    }

    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class Client {

        @RealObject
        private GoogleApiClient client;

        private boolean connected;

        @Implementation
        protected void connect() {
            GmsClientEventManager events = ReflectionHelpers.getField(client, "zags");
            connected = true;
            events.enableCallbacks();
            new Handler(client.getLooper()).post(() -> events.onConnectionSuccess(null));
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
    public static class FusedLocation {

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            Context context = client.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
            return newest;
        }
    }
}
