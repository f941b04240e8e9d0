/*
 * Tests DeviceMsgActivity against the MeasuringDevice stub and shared preferences. Refresh sends
 * "????", shows the message from the reply and stores it under the address followed by "????".
 * When the reply carries no message, the old text and stored value stay and a check-data toast
 * shows. Delete removes the device from the stored "device_name" map, clears its three per-address
 * entries, drops it from HomeFragment's adapter and finishes the screen.
 */
package com.quarinix.tool.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quarinix.tool.Host;
import com.quarinix.tool.R;
import com.quarinix.tool.stub.MeasuringDevice;
import com.quarinix.tool.ui.home.HomeFragment;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceMsgActivityTest {
    private static final String ADDRESS = "3B:00:00:00:00:01";
    private final SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Host.main runs before the activity is built; the intent's DEVICE_MSG "21.5C" is what the
     * screen shows before any refresh.
     */
    private static DeviceMsgActivity open() {
        Host.main();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMsgActivity.class)
                .putExtra("DEVICE_NAME", "QH01").putExtra("DEVICE_ADDRESS", ADDRESS).putExtra("DEVICE_MSG", "21.5C");
        return Robolectric.buildActivity(DeviceMsgActivity.class, intent).setup().get();
    }

    @Test
    public void refreshShowsAndStoresTheNewMessageButNotATooShortOne() {
        // The stub frames its message as "MSG:22.0C" followed by "\r\n\\\\".
        MeasuringDevice device = new MeasuringDevice("QH-01", ADDRESS, "22.0C");
        DeviceMsgActivity activity = open();
        TextView message = activity.findViewById(R.id.tv_device_m);
        assertEquals("21.5C", message.getText().toString());

        activity.findViewById(R.id.ll_refurbish_device).performClick();
        // The click returns at once, with the main thread free; the request goes out 3 s later.
        assertTrue(device.commands.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_device_msg).getVisibility());
        // 5500 covers the 3 s delay before the request plus the stub's reply.
        Host.run(5500, device);
        assertEquals("22.0C", message.getText().toString());
        assertEquals("22.0C", prefs.getString(ADDRESS + "????"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_device_msg).getVisibility());

        // The first reply is a full frame with an empty message, the second only the trailer;
        // toasts are reset so each round checks its own toast.
        for (String reply : new String[]{"MSG:\r\n\\\\", "\\\\"}) {
            device.messageReply = reply;
            ShadowToast.reset();
            activity.findViewById(R.id.ll_refurbish_device).performClick();
            Host.run(5500, device);
            assertEquals("请检查设备数据!", ShadowToast.getTextOfLatestToast());
            assertEquals("22.0C", message.getText().toString());
            assertEquals("22.0C", prefs.getString(ADDRESS + "????"));
        }
    }

    @Test
    public void deleteRemovesTheDeviceEverywhere() {
        // Two saved devices, plus the message, name and sheet-list entries for ADDRESS, are stored
        // before opening, so the home adapter starts with both devices.
        Map<String, String> saved = new HashMap<>();
        saved.put("QH01", ADDRESS);
        saved.put("QH02", "3B:00:00:00:00:02");
        prefs.putString("device_name", NestedDataCodec.encodeMap(saved));
        prefs.putString(ADDRESS + "????", "21.5C");
        prefs.putString(ADDRESS + "////", "QH01");
        prefs.putString("excel_name:" + ADDRESS, "L");
        DeviceMsgActivity activity = open();
        assertEquals(2, HomeFragment.deviceAdapter.getCount());

        activity.findViewById(R.id.btn_del_device).performClick();
        assertEquals(Collections.singletonMap("QH02", "3B:00:00:00:00:02"), NestedDataCodec.decodeMap(prefs.getString("device_name")));
        // The three entries are joined, so the empty result means each one reads as an empty
        // string.
        assertEquals("", prefs.getString(ADDRESS + "????") + prefs.getString(ADDRESS + "////") + prefs.getString("excel_name:" + ADDRESS));
        assertEquals(1, HomeFragment.deviceAdapter.getCount());
        assertEquals("QH02", HomeFragment.deviceAdapter.itemAt(0).getName());
        assertTrue(activity.isFinishing());
    }
}
