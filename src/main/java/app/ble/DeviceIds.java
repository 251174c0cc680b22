package app.ble;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Server addresses the app configures in its manifest's application meta-data.
 */
public final class DeviceIds {

    public static final String SERVER_URL = "com.assaabloy.mobilekeys.STATISTICS_SERVER_URL";

    private DeviceIds() {
    }

    public static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
