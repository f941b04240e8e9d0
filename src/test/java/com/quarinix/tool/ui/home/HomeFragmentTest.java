/*
 * Covers the home page's add flow with stub MeasuringDevice objects that advertise and answer
 * between looper steps. One tap on add starts a timed pass; while it runs, further taps start
 * nothing. A device is listed and stored only if its name passes the filter and it answers both
 * the check command and the message command in an acceptable way. Stored devices sit under
 * device_name as a NestedDataCodec map and their messages under the address plus a fixed suffix.
 * The list is rebuilt from that storage on the next start, and its rows open the detail and sheet
 * screens.
 */
package com.quarinix.tool.ui.home;

import static org.junit.Assert.assertArrayEquals;
import static com.quarinix.tool.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.quarinix.tool.Host;
import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;
import com.quarinix.tool.stub.MeasuringDevice;
import com.quarinix.tool.ui.view.DeviceExcelActivity;
import com.quarinix.tool.ui.view.DeviceMsgActivity;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void addListsAndStoresOnlyTheQhDevice() {
        MainActivity activity = Host.main();
        // The third value is what the list later shows as the device's message.
        MeasuringDevice qh = new MeasuringDevice("QH-01", "3A:00:00:00:00:01", "21.5C");
        MeasuringDevice other = new MeasuringDevice("XY-02", "3A:00:00:00:00:02", "9.0C");
        activity.findViewById(R.id.rl_dev_add).performClick();
        // The devices advertise only after the tap, so only the running pass can see them.
        qh.advertise();
        other.advertise();
        // Four seconds in, the pass is still running: the scan indicator is visible and both
        // counters show 1.
        Host.run(4000, qh, other);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_scan_btnn).getVisibility());
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.tv_device_ii));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.tv_device_totall));
        // While the pass runs, another tap starts nothing.
        activity.findViewById(R.id.rl_dev_add).performClick();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Twelve seconds in total: the completion toast is the latest one and the indicator is
        // hidden again.
        Host.run(8000, qh, other);
        assertEquals("已完成设备扫描添加", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_scan_btnn).getVisibility());
        // The other device was never sent a command, so the name filter acts before any
        // connection.
        assertTrue(other.commands.isEmpty());
        ListView list = activity.findViewById(R.id.lv_send_devices);
        assertEquals(1, list.getCount());
        // The dash is dropped from the stored and shown name: QH-01 becomes QH01.
        assertEquals("QH01", text(list.getChildAt(0), R.id.device_send_name));
        assertEquals("21.5C", text(list.getChildAt(0), R.id.device_send_address_msg));
        assertEquals(Collections.singletonMap("QH01", "3A:00:00:00:00:01"), NestedDataCodec.decodeMap(prefs.getString("device_name")));
        // The message is kept under the address followed by a fixed suffix.
        assertEquals("21.5C", prefs.getString("3A:00:00:00:00:01????"));
        // Only the client configuration is written: the stack takes one descriptor write at a time.
        BluetoothGattCharacteristic link = MainActivity.bluetoothService.writeCharacteristic;
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, link.getDescriptor(MeasuringDevice.CONFIG).getValue());
        // The description descriptor still holds its initial value, so it was never written.
        assertEquals("measurement", new String(link.getDescriptor(MeasuringDevice.DESCRIPTION).getValue()));
    }

    @Test
    public void withLocationOffAddOnlyAsksForLocationSettings() {
        MainActivity activity = Host.main();
        LocationManager location = activity.getSystemService(LocationManager.class);
        // With both the GPS and network providers off, a tap on add must not start a scan.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.rl_dev_add).performClick();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceWithWrongCheckReplyOrShortMessageIsNotAdded() {
        MainActivity activity = Host.main();
        MeasuringDevice wrong = new MeasuringDevice("QH-03", "3A:00:00:00:00:03", "21.5C");
        // A wrong reply to the check command ends the exchange: this device gets only CCCC and
        // never the second command.
        wrong.checkReply = "BBBB";
        MeasuringDevice empty = new MeasuringDevice("BT-04", "3A:00:00:00:00:04", "");
        MeasuringDevice tiny = new MeasuringDevice("QH-06", "3A:00:00:00:00:06", "");
        tiny.messageReply = "\\\\";
        activity.findViewById(R.id.rl_dev_add).performClick();
        wrong.advertise();
        empty.advertise();
        tiny.advertise();
        // 26.5 s covers the whole pass for all three devices.
        Host.run(26500, wrong, empty, tiny);
        assertEquals(Collections.singletonList("CCCC"), wrong.commands);
        assertEquals(Arrays.asList("CCCC", "????"), empty.commands);
        // The empty and the short message replies both get the second command and still are not
        // added, so the message content decides.
        assertEquals(Arrays.asList("CCCC", "????"), tiny.commands);
        // The data warning appeared at some point, but the completion toast came last.
        assertTrue(ShadowToast.showedToast("请检查数据!"));
        assertEquals("已完成设备扫描添加", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_send_devices)).getCount());
        assertEquals("", prefs.getString("device_name"));
    }

    @Test
    public void savedDeviceComesBackAndOpensDetailAndSheets() {
        // Storage is seeded before Host.main, so the list is built from it when the page is
        // created.
        prefs.putString("device_name", NestedDataCodec.encodeMap(Collections.singletonMap("QH05", "3A:00:00:00:00:05")));
        prefs.putString("3A:00:00:00:00:05????", "21.5C");
        MainActivity activity = Host.main();
        ListView list = activity.findViewById(R.id.lv_send_devices);
        View row = list.getChildAt(0);
        assertEquals("QH05", text(row, R.id.device_send_name));
        assertEquals("21.5C", text(row, R.id.device_send_address_msg));

        row.findViewById(R.id.rl_device_send_msg).performClick();
        assertOpens(DeviceMsgActivity.class, shadowOf(activity).getNextStartedActivity());
        list.performItemClick(row, 0, 0);
        assertOpens(DeviceExcelActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Both screens must receive the stored name, address and message as string extras.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("QH05", intent.getStringExtra("DEVICE_NAME"));
        assertEquals("3A:00:00:00:00:05", intent.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("21.5C", intent.getStringExtra("DEVICE_MSG"));
    }
}
