// Stands in for the XXPermissions library, which is not served here.
package com.hjq.permissions;

import java.util.List;

/**
 * Receives the outcome of {@link XXPermissions#request(OnPermissionCallback)}.
 */
public interface OnPermissionCallback {

    /**
     * @param permissions the granted permissions
     * @param all         true when every asked permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the denied permissions
     * @param never       true when the system will not ask again for at least one of them
     */
    void onDenied(List<String> permissions, boolean never);
}
