/*
 * Checks the dashboard page reached through the bottom navigation. The two agreement rows each
 * start their own activity, which loads a bundled HTML asset into a WebView and closes on its back
 * row. The install flow is driven by calling the fragment's onActivityResult directly: one request
 * code starts nothing, while the other shows a PermissionDialog, then opens the unknown-sources
 * settings and installs a Downloads APK once installs are allowed.
 */
package com.quarinix.tool.ui.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import appupdate.base.util.dialog.PermissionDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarinix.tool.Host;
import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.start();
        activity = Host.main();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreementRowsOpenTheirAssetPagesAndBackClosesThem() throws Exception {
        // Each row holds three ids: the row to tap, the page's WebView and the page's back
        // control; pages and files use the same index.
        int[][] rows = {{R.id.tv_frag_privacy, R.id.wv_privacy, R.id.ll_back_privacy}, {R.id.tv_frag_user, R.id.wv_user, R.id.ll_back_user}};
        Class<?>[] pages = {PrivacyActivity.class, UserServiceActivity.class};
        String[] files = {"privacy.html", "service.html"};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(rows[i][0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            // Robolectric only records the started intent, so the page is built from that intent
            // to run it.
            Activity page = Robolectric.buildActivity((Class<Activity>) pages[i], intent).setup().get();
            WebView web = page.findViewById(rows[i][1]);
            assertEquals("file:///android_asset/" + files[i], shadowOf(web).getLastLoadedUrl());
            // Opening the asset proves the file is packaged; a missing asset makes open throw and
            // fails the test.
            page.getAssets().open(files[i]).close();
            page.findViewById(rows[i][2]).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void installFlowAsksForUnknownSourcesThenInstallsOnReturn() {
        // The dashboard fragment is the first child of the nav host's child fragment manager, not
        // of the activity's own manager.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
        // Request code 1 must start nothing.
        fragment.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        fragment.onActivityResult(10086, Activity.RESULT_OK, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        // Nothing starts until the dialog's positive button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertEquals("package:com.quarinix.tool", settings.intent.getDataString());

        // Installs are allowed before the result is delivered, so the return path finds the
        // permission and goes on to install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at a fixed APK file in the public Downloads directory, typed
        // as an Android package archive.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QQ.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
