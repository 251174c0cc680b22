/*
 * Receives the granted and rejected permission sets on completion, or a throwable on failure.
 */
package com.dallevik.easypermissions.listeners;

import java.util.Set;

public interface IPermissionsListener {
    void onCompleted(Set<String> grantedPermissions, Set<String> rejectedPermissions);

    void onFailure(Throwable throwable);
}
