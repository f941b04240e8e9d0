/*
 * Checks MainActivity with the host prepared before each test: the bottom navigation swaps the
 * three pages and keeps the toolbar title in line, a disabled adapter leads to a dialog that turns
 * Bluetooth on, and a missing LE feature ends in a toast and finish. Two tests deny every
 * permission, answer the activity's request for them all at once, and check what follows a full
 * grant or a full refusal. Most tests go through Host.main, which adds one second of looper time
 * after setup so the delayed Bluetooth check has run.
 */
package com.quarinix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarinix.tool.util.PermissionConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Each test starts with BLE present and on, the permissions granted and the service bound,
        // and then undoes only the part it needs.
        Host.start();
    }

    @Test
    public void bottomNavigationSwitchesBetweenTheThreePages() {
        MainActivity activity = Host.main();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The home list is present at start, before any tab is chosen.
        assertNotNull(activity.findViewById(R.id.lv_send_devices));

        nav.setSelectedItemId(R.id.navigation_email);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.ed_email));
        // The toolbar title must equal the selected menu item's title.
        assertEquals(nav.getMenu().findItem(R.id.navigation_email).getTitle().toString(), toolbar.getTitle().toString());

        nav.setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.tv_frag_privacy));

        nav.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.lv_send_devices));
    }

    @Test
    public void offersToSwitchBluetoothOnAndConfirmEnablesIt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabled before Host.main, so the check one second after onCreate finds Bluetooth off
        // and shows its dialog.
        shadowOf(adapter).setEnabled(false);
        Host.main();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        assertEquals("打开蓝牙成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBluetoothLeItToastsAndFinishes() {
        // Built directly instead of through Host.main, so the LE feature can be removed after
        // onCreate but before the delayed check; Host.run(1000) then lets that check fire.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Host.run(1000);
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Starts MainActivity with none of its permissions granted and answers the system's request. */
    private MainActivity answerPermissionRequest(int answer) {
        // Location permissions come first and storage permissions second; the request is compared
        // as an ordered list.
        List<String> asked = new ArrayList<>(Arrays.asList(PermissionConstants.locationPermissions));
        asked.addAll(Arrays.asList(PermissionConstants.storagePermissions));
        String[] permissions = asked.toArray(new String[0]);
        // Denied before setup, so onCreate finds them missing and requests them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asked, Arrays.asList(request.requestedPermissions));
        shadowOf(activity).clearNextStartedActivities(); // the system's permission dialog
        int[] results = new int[permissions.length];
        Arrays.fill(results, answer);
        // On a grant the package manager is updated too, so any recheck after the result sees the
        // permissions as held.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // The result is handed back with the activity's own request code and permission array, as
        // the system would return them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void permissionRequestGoesOnWhenAllAreGranted() {
        MainActivity activity = answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Success is shown only by a debug line under the app's log tag, and nothing may be
        // started.
        assertTrue(ShadowLog.getLogsForTag("QuarinixTool").stream().anyMatch(log -> log.msg.equals("获取定位和读写权限成功")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permanentDenialOpensTheAppsSettingsPage() {
        // With every permission denied, the next started activity must be the app-details settings
        // page for this package.
        MainActivity activity = answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quarinix.tool", settings.getDataString());
    }
}
