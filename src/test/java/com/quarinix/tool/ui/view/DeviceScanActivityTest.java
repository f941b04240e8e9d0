/*
 * Checks that a scan lists only named devices that pass both the check and the message request.
 * Eight stubs advertise once; each named one is sent "CCCC", and only those that answer "AAAA" are
 * then sent "????". A device is dropped when the check fails or the reply carries no message. A
 * message of a single space still passes and is listed as unknown_msg. The screen announces
 * completion, stores the listed message and finishes after a further 2000.
 */
package com.quarinix.tool.ui.view;

import static com.quarinix.tool.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.quarinix.tool.Host;
import com.quarinix.tool.R;
import com.quarinix.tool.stub.MeasuringDevice;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void scanListsTheNamedDevicesThatPassSkipsFaultyOnesAndCloses() {
        Host.main();
        MeasuringDevice wrong = new MeasuringDevice("AB-1", "3C:00:00:00:00:01", "21.5C");
        wrong.checkReply = "BBBB";
        MeasuringDevice empty = new MeasuringDevice("CD-2", "3C:00:00:00:00:02", "");
        MeasuringDevice good = new MeasuringDevice("EF-3", "3C:00:00:00:00:03", "23.5C");
        MeasuringDevice silent = new MeasuringDevice("KL-7", "3C:00:00:00:00:07", "23.5C");
        silent.messageReply = "";
        MeasuringDevice tiny = new MeasuringDevice("MN-8", "3C:00:00:00:00:08", "");
        tiny.messageReply = "\\\\";
        MeasuringDevice blank = new MeasuringDevice("OP-9", "3C:00:00:00:00:09", " ");
        MeasuringDevice unnamed = new MeasuringDevice(null, "3C:00:00:00:00:04", "1.0C");
        MeasuringDevice other = new MeasuringDevice("GH-5", "3C:00:00:00:00:05", "8.0C");
        MeasuringDevice[] all = {wrong, empty, good, silent, tiny, blank, unnamed, other};
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceScanActivity.class)).setup().get();
        // advertise answers only scans already running, so the scan button is clicked first.
        activity.findViewById(R.id.ll_scan_device).performClick();
        for (MeasuringDevice device : all) {
            device.advertise();
        }
        Host.run(2400, all);
        // Eight devices advertised but the total reads 7, leaving out the one with a null name.
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.tv_device_total));

        Host.run(51500, all);
        // checkReply "BBBB" makes the check fail, so no message request follows.
        assertEquals(Arrays.asList("CCCC"), wrong.commands);
        assertEquals(Arrays.asList("CCCC", "????"), empty.commands);
        assertEquals(Arrays.asList("CCCC", "????"), silent.commands);
        assertEquals(Arrays.asList("CCCC", "????"), tiny.commands);
        // The unnamed device is never contacted.
        assertTrue(unnamed.commands.isEmpty());
        assertEquals("已完成设备扫描添加", ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.lv_scan_devices);
        // Of the seven named devices, empty, silent and tiny fail on the message and wrong fails
        // on the check, leaving three.
        assertEquals(3, list.getCount());
        assertEquals("EF-3", text(list.getChildAt(0), R.id.device_name));
        assertEquals("23.5C", text(list.getChildAt(0), R.id.device_address_msg));
        assertEquals("OP-9", text(list.getChildAt(1), R.id.device_name));
        // blank's single-space message is shown as the unknown_msg string.
        assertEquals(activity.getString(R.string.unknown_msg), text(list.getChildAt(1), R.id.device_address_msg));
        assertEquals("GH-5", text(list.getChildAt(2), R.id.device_name));
        assertEquals("8.0C", text(list.getChildAt(2), R.id.device_address_msg));
        assertEquals("23.5C", SharedPreferencesHelper.getInstance(activity).getString("3C:00:00:00:00:03????"));
        assertFalse(activity.isFinishing());

        Host.run(2000, all);
        assertTrue(activity.isFinishing());
    }
}
