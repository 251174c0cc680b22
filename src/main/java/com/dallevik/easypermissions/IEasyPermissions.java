/*
 * Declares a contract for requesting runtime permissions: callers pass a listener, and optionally
 * a Context and explicit permission names, and can read back the set of granted permissions.
 */
package com.dallevik.easypermissions;

import android.content.Context;

import com.dallevik.easypermissions.listeners.IPermissionsListener;

import java.util.Set;

public interface IEasyPermissions {
    void requestPermissions(Context context, IPermissionsListener listener);

    void requestPermissions(IPermissionsListener listener);

    void requestPermissions(Context context, IPermissionsListener listener, String... permissions);

    void requestPermissions(IPermissionsListener listener, String... permissions);

    Set<String> getGrantedPermissions();
}
