package app.ble;

import android.content.Context;

/**
 * Helper class with simple checks.
 */
public final class EnvironmentChecks {

    /**
     * Utility class, no instance needed.
     */
    private EnvironmentChecks() {

    }

    /**
     * Returns true if it's a debug build.
     *
     * @param context Application context.
     * @return Debuggable status.
     */
    public static boolean isDebuggable(final Context context) {
        return (context.getApplicationInfo().flags &
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Emulation check; always reports a real device.
     *
     * @return Emulation status.
     */
    public static boolean isEmulated() {
        return false;
    }
}
