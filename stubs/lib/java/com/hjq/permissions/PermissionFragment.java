// Stands in for the XXPermissions library, which is not served here.
package com.hjq.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that asks the system for the missing permissions, answers the callback and
 * removes itself. XXPermissions.request sets its fields; one that the system re-creates without
 * them asks nothing, answers nothing and removes itself.
 */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 1;

    List<String> asked;
    List<String> missing;
    OnPermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        List<String> answeredGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                answeredGranted.add(permissions[i]);
            }
        }
        // A missing permission without a granted answer (also a cancelled request) is denied.
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String permission : missing) {
            if (!answeredGranted.contains(permission)) {
                denied.add(permission);
                // No rationale after a denial means the system will not show the dialog again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                    never = true;
                }
            }
        }
        List<String> granted = new ArrayList<>(asked);
        granted.removeAll(denied);
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }
}
