/*
 * Covers the privacy consent on the start screen. On the first launch a PrivacyDialog shows;
 * agreeing starts MainActivity and finishes. A second launch shows no new dialog and moves on only
 * after about two seconds. Refusing finishes the app, starts nothing and stores no acceptance.
 */
package com.quarinix.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.quarinix.tool.ui.view.PrivacyDialog;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void agreeOpensMainAndIsRememberedSoTheNextStartWaitsTwoSeconds() {
        Activity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        Activity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The latest dialog is still the first one, so the second launch showed none.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        // Host.run steps in 100 ms slices: nothing has started after 1900 ms, but MainActivity has
        // after 2100 ms, so the switch falls in between.
        Host.run(1900);
        assertNull(shadowOf(second).getNextStartedActivity());
        Host.run(200);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void disagreeClosesTheAppAndIsNotRemembered() {
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // The dialog cannot be cancelled, so back cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A key that was never written reads as "".
        assertEquals("", SharedPreferencesHelper.getInstance(activity).getString("xieyi_accepted"));
    }
}
