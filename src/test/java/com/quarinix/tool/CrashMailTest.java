/*
 * Checks the crash mail against a local GreenMail SMTP server on port 3025. Each test stores the
 * switch value, then crashInBackground sets up MainActivity, lets a worker thread die of an
 * uncaught exception and drains the main looper. The mail must then reach the stored address, or
 * no mail may arrive at all.
 */
package com.quarinix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.quarinix.tool.util.DeviceInfo;
import com.quarinix.tool.util.SharedPreferencesHelper;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception is mailed to the saved address, only while the switch is on. */
@RunWith(RobolectricTestRunner.class)
public class CrashMailTest {

    /**
     * Fixed port; tearDown stops the server so the next test can bind it again.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(3025, "localhost", "smtp"));

    @Before
    public void setUp() {
        smtp.start();
        smtp.setUser("mail@localhost", "mail@localhost", "secret");
        Host.start();
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication())
                .putString("email_setting", "reader@localhost");
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    private void crashInBackground() throws InterruptedException {
        // MainActivity is set up before the throw, and the test relies on this order.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("sensor lost");
        });
        worker.start();
        // join waits until the worker has died of its exception, so idling the looper afterwards
        // runs any work the crash posted to the main thread.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsMailedWhenTheSwitchIsOn() throws Exception {
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).putString("email_state", "已启用");
        crashInBackground();

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("reader@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject(), mail.getSubject().contains("java.lang.IllegalStateException: sensor lost"));
        String body = GreenMailUtil.getBody(mail);
        // The body must begin with a yyyy-MM-dd HH:mm:ss stamp and four dashes; (?s) lets .* cover
        // the following lines.
        assertTrue(body, body.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d----.*"));
        assertTrue(body, body.contains(DeviceInfo.getDeviceInfo()));
    }

    @Test
    public void noMailWhenTheSwitchIsOff() throws Exception {
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).putString("email_state", "未启用");
        crashInBackground();

        // A false result means no mail arrived within the 2 s window.
        assertFalse(smtp.waitForIncomingEmail(2000, 1));
    }
}
