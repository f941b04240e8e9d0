/*
 * Checks the email page against the shared preferences. The switch stores one of two state words
 * on each tap. A typed address is kept only when the save button is pressed, and clearing the
 * field removes it at once. Values stored beforehand are shown again when the page opens, with the
 * save button hidden.
 */
package com.quarinix.tool.ui.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarinix.tool.Host;
import com.quarinix.tool.R;
import com.quarinix.tool.ui.view.SwitchButton;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailFragmentTest {
    /**
     * Taken from the application, so it reads the same preferences file the fragment writes.
     */
    private final SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Host.start();
    }

    private Activity openEmail() {
        Activity activity = Host.main();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_email);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void switchTypingSaveAndClearAreStored() {
        Activity activity = openEmail();
        SwitchButton state = activity.findViewById(R.id.sb_btn_state);
        EditText email = activity.findViewById(R.id.ed_email);
        View save = activity.findViewById(R.id.btn_email);
        // With nothing stored, the switch starts unchecked.
        assertFalse(state.isChecked());

        // Each tap flips the switch and stores the matching word at once, with no save step.
        state.performClick();
        assertEquals("已启用", prefs.getString("email_state"));
        state.performClick();
        assertEquals("未启用", prefs.getString("email_state"));

        // Typing shows the save button but stores nothing until it is tapped.
        email.setText("a@b.cn");
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals("", prefs.getString("email_setting"));
        save.performClick();
        assertEquals("a@b.cn", prefs.getString("email_setting"));
        assertEquals(View.INVISIBLE, save.getVisibility());

        // Emptying the field removes the stored address at once and hides the button.
        email.setText("");
        assertEquals("", prefs.getString("email_setting"));
        assertEquals(View.INVISIBLE, save.getVisibility());
    }

    @Test
    public void storedStateAndAddressAreShownAgain() {
        // Stored before the page opens, so the fragment loads them on creation.
        prefs.putString("email_state", "已启用");
        prefs.putString("email_setting", "x@y.cn");
        Activity activity = openEmail();
        assertTrue(((SwitchButton) activity.findViewById(R.id.sb_btn_state)).isChecked());
        assertEquals("x@y.cn", ((EditText) activity.findViewById(R.id.ed_email)).getText().toString());
        // The field matches what is stored, so there is nothing to save and the button stays
        // hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_email).getVisibility());
    }
}
