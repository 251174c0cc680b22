package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The host app in every test: its merged manifest carries the meta-data that play-services-basement's
 * manifest adds, which Play services reads once per process (Mixpanel and the location provider both reach it).
 * A background thread's uncaught exception is printed: Mixpanel's crash handler would end the test JVM with it.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
    }
}
