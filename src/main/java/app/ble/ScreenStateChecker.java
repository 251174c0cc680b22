package app.ble;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Utility class to detect if the device screen is turned on or off.
 */
public final class ScreenStateChecker {

    private ScreenStateChecker() {

    }

    public static boolean isScreenActive(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(StringCodec.decodeShort("((1 .",
            (char) 55, (char) 4));
        if (Build.VERSION.SDK_INT >= 20) {
            return pm.isInteractive();
        } else {
            @SuppressWarnings("deprecation") boolean screenOn = pm.isScreenOn();
            return screenOn;
        }
    }

}
