package app.ble;

import android.content.Context;
import android.os.Build;

public class PermissionChecker {
    public static final boolean hasPermission(Context context, String permission) {
        if(Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(permission) == 0;
        } else {
            return context.checkCallingOrSelfPermission(permission) == 0;
        }
    }
}
