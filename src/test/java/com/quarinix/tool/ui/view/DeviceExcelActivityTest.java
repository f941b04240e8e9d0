/*
 * Drives DeviceExcelActivity under Robolectric against the MeasuringDevice stub, the emulated
 * location service and the app's shared preferences. The import tests use importFrom, which opens
 * the screen, feeds a GPS fix, clicks the import button and lets the stub answer. They then check
 * the toast, the list, the entry stored under KEY and the workbook on disk. The selection tests
 * use twoSheets, which seeds two files and their stored list before opening; they then long-press,
 * check, share and delete rows. The field activity is set by whichever of the two runs, and tap
 * and assertSelecting read it.
 */
package com.quarinix.tool.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinix.tool.Host;
import com.quarinix.tool.R;
import com.quarinix.tool.bean.ExcelItem;
import com.quarinix.tool.service.NewBlueToothService;
import com.quarinix.tool.stub.MeasuringDevice;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class DeviceExcelActivityTest {
    private static final String ADDR = "AA:BB:CC:DD:EE:06";
    /**
     * Preferences key under which the activity keeps this device's list of sheets; it ends in
     * ADDR, so open must pass the same address for the tests to read and seed the right entry.
     */
    private static final String KEY = "excel_name:" + ADDR;
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceExcelActivity activity;

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist when this returns; DEVICE_ADDRESS must be ADDR for KEY to match.
     */
    private DeviceExcelActivity open() {
        Intent intent = new Intent(app, DeviceExcelActivity.class).putExtra("DEVICE_NAME", "QH-01")
                .putExtra("DEVICE_ADDRESS", ADDR).putExtra("DEVICE_MSG", "m");
        return Robolectric.buildActivity(DeviceExcelActivity.class, intent).setup().get();
    }

    /**
     * The stub is built before the screen opens and carries two pages, which it sends joined by a
     * form feed after "RRRR"; with sendsData false it stays silent on "RRRR" instead.
     */
    private MeasuringDevice importFrom(boolean sendsData) {
        Host.main();
        MeasuringDevice device = new MeasuringDevice("QH-01", ADDR, "m", "1.5,2.5", "3.5,4.5");
        device.sendsData = sendsData;
        activity = open();
        // The fix comes after the screen opened, before 导入数据.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.5);
        fix.setLatitude(39.25);
        // Idling the main looper right after the simulated fix lets the activity receive it before
        // the click, so the sheet can be named from these coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_import_data).performClick();
        // Host.run is handed the stub, whose own thread answers the commands the click sends.
        Host.run(3000, device);
        return device;
    }

    @Test
    public void importWritesTheFrameAsATaggedSheetAndListsIt() throws Exception {
        MeasuringDevice device = importFrom(true);
        Host.run(1000, device);
        assertEquals("数据导入完成!", ShadowToast.getTextOfLatestToast());
        // The stub records every write, so this shows the data request went out.
        assertTrue(device.commands.contains("RRRR"));
        ListView list = activity.findViewById(R.id.lv_device_excel);
        assertEquals(1, list.getCount());
        ExcelItem item = (ExcelItem) list.getItemAtPosition(0);
        // The device name "QH-01" appears without its hyphen, followed by 14 digits and ".xls",
        // and the file lies in the app's external files directory.
        assertTrue(item.getExcelName().matches("QH01\\.\\d{14}\\.xls"));
        assertEquals(new File(app.getExternalFilesDir(null), item.getExcelName()).getPath(), item.getExcelPath());
        // The value stored under KEY is the item's toString between "L" and "#".
        assertEquals("L" + item + "#", SharedPreferencesHelper.getInstance(app).getString(KEY));
        Sheet sheet = Workbook.getWorkbook(new File(item.getExcelPath())).getSheet(0);
        // The sheet name carries the fix from importFrom: longitude 116.5 and latitude 39.25.
        assertEquals("经度：116.5----纬度：39.25", sheet.getName());
        assertEquals(ADDR, sheet.getCell(1, 0).getContents());
        // Cell (1,0) holds the address, and each page fills one row from row 1: "1.5,2.5" splits
        // into columns 0 and 1 of row 1, and "3.5,4.5" into row 2.
        assertEquals("1.5|2.5|3.5|4.5", String.join("|", sheet.getCell(0, 1).getContents(),
                sheet.getCell(1, 1).getContents(), sheet.getCell(0, 2).getContents(), sheet.getCell(1, 2).getContents()));
    }

    @Test
    public void unwritableStorageEndsWithCheckData() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // Replacing the external files directory with an empty regular file leaves no directory to
        // write the workbook into, so the import fails after the data arrives.
        assertTrue(dir.delete());
        Files.write(dir.toPath(), new byte[0]);
        Host.run(1000, importFrom(true));
        // Failure shows the check-data toast, adds no row and leaves KEY reading as an empty
        // string.
        assertEquals("请检查测量数据!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_device_excel)).getCount());
        assertEquals("", SharedPreferencesHelper.getInstance(app).getString(KEY));
    }

    @Test
    public void deviceSilentForFifteenPollsInARowEndsWithCheckDevice() throws Exception {
        importFrom(false);
        long start = System.currentTimeMillis();
        long end = start + 60000;
        boolean changed = false;
        // Runs on the wall clock for up to 60 s, idling the main looper every 200 ms, and stops as
        // soon as the check-device toast shows.
        while (!"请检查设备,再试一次吧..".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // Once, after about eight polls, a piece of data arrives: the count starts again.
            if (!changed && System.currentTimeMillis() - start > 15000) {
                // receivedData is a static field on NewBlueToothService, so writing it here
                // reaches the running import directly, once, after 15 s have passed.
                NewBlueToothService.receivedData = "DAT:1.5";
                changed = true;
            }
        }
        assertEquals("请检查设备,再试一次吧..", ShadowToast.getTextOfLatestToast());
        // More than 40 s must have passed: the toast may only come after the count, restarted by
        // the data at about 15 s, runs out again.
        assertTrue(System.currentTimeMillis() - start > 40000);
        // On failure the progress overlay is hidden and no sheet is listed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_pb_scan).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_device_excel)).getCount());
    }

    /**
     * Each file holds only its own name rather than a workbook, which is enough for sharing and
     * deleting. The list is encoded with NestedDataCodec and stored under KEY before open, so the
     * activity starts with both rows, a.xls first.
     */
    private ListView twoSheets() throws Exception {
        List<ExcelItem> items = new ArrayList<>();
        for (String name : new String[]{"a.xls", "b.xls"}) {
            File file = new File(app.getExternalFilesDir(null), name);
            Files.write(file.toPath(), name.getBytes());
            ExcelItem item = new ExcelItem("item:" + ADDR, false, false);
            item.setExcelName(name);
            item.setExcelPath(file.getPath());
            item.setExcelTime("t");
            items.add(item);
        }
        SharedPreferencesHelper.getInstance(app).putString(KEY, NestedDataCodec.encodeList(items));
        activity = open();
        return activity.findViewById(R.id.lv_device_excel);
    }

    /**
     * Passing a null convertView makes the adapter build a fresh row on each call, so its checkbox
     * and check area show the adapter's current state.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean checked(ListView list, int i) {
        return ((CheckBox) row(list, i).findViewById(R.id.cb_check)).isChecked();
    }

    private void longPress(ListView list, int i) {
        // Calls the listener directly, with the position also used as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, i);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Takes the next started activity, so each share must be read exactly once and in order. That
     * activity must be a chooser wrapping ACTION_SEND, and the shared stream's path is returned.
     */
    private String shared() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    /**
     * Selecting shows the selection bar ll_select_btn and hides the normal bar rl_btn; leaving
     * selection does the opposite.
     */
    private void assertSelecting(boolean selecting) {
        assertEquals(selecting ? View.VISIBLE : View.GONE, activity.findViewById(R.id.ll_select_btn).getVisibility());
        assertEquals(selecting ? View.GONE : View.VISIBLE, activity.findViewById(R.id.rl_btn).getVisibility());
    }

    @Test
    public void longPressSelectAllShareZippedThenDelete() throws Exception {
        ListView list = twoSheets();
        assertEquals("b.xls", ((TextView) row(list, 1).findViewById(R.id.tv_excel_name)).getText().toString());
        // Long-pressing row 1 enters selection with only that row checked.
        longPress(list, 1);
        assertSelecting(true);
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 1));
        tap(R.id.btn_all);
        assertTrue(checked(list, 0) && checked(list, 1));
        // Two checked files are shared as one zip; its entry order is not fixed, so the names are
        // sorted before comparing.
        tap(R.id.btn_share);
        List<String> names = new ArrayList<>();
        new ZipFile(shared()).stream().forEach(e -> names.add(e.getName()));
        Collections.sort(names);
        assertEquals("[a.xls, b.xls]", names.toString());
        // Sharing also ends selection mode.
        assertSelecting(false);

        longPress(list, 0);
        // Deleting the checked a.xls leaves b.xls.
        tap(R.id.btn_del);
        assertEquals(1, list.getCount());
        ExcelItem rest = (ExcelItem) list.getItemAtPosition(0);
        assertEquals("b.xls", rest.getExcelName());
        // A freshly opened screen also lists one row, so the removal reached storage, which now
        // holds only b.xls's item.
        assertEquals(1, ((ListView) open().findViewById(R.id.lv_device_excel)).getCount());
        assertEquals("L" + rest + "#", SharedPreferencesHelper.getInstance(app).getString(KEY));
    }

    @Test
    public void selectionCancelBackToggleAndSingleShares() throws Exception {
        ListView list = twoSheets();
        String a = ((ExcelItem) list.getItemAtPosition(0)).getExcelPath();
        String b = ((ExcelItem) list.getItemAtPosition(1)).getExcelPath();
        longPress(list, 0);
        tap(R.id.btn_all);
        // btn_all toggles: a second tap unchecks both rows.
        tap(R.id.btn_all);
        assertFalse(checked(list, 0) || checked(list, 1));
        row(list, 1).findViewById(R.id.cb_check).performClick();
        // With a single row checked, the file itself is shared by path, not a zip.
        tap(R.id.btn_share);
        assertEquals(b, shared());
        assertSelecting(false);
        // After sharing, the rows' check area is hidden again.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_check).getVisibility());

        longPress(list, 0);
        // Cancel leaves selection and clears the checks.
        tap(R.id.btn_cancel);
        assertSelecting(false);
        assertFalse(checked(list, 0));
        // ll_del_device_excel toggles selection mode on and off; while selecting, the rows show
        // their check area.
        tap(R.id.ll_del_device_excel);
        assertSelecting(true);
        row(list, 0).findViewById(R.id.cb_check).performClick();
        tap(R.id.btn_share);
        assertEquals(a, shared());
        assertSelecting(false);
        tap(R.id.ll_del_device_excel);
        assertSelecting(true);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rl_check).getVisibility());
        // Back while selecting only leaves selection.
        activity.onBackPressed();
        assertSelecting(false);
        tap(R.id.ll_del_device_excel);
        assertSelecting(true);
        tap(R.id.ll_del_device_excel);
        assertSelecting(false);

        longPress(list, 1);
        // When selection began with a long press, back likewise leaves selection without finishing
        // and unchecks the row.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertSelecting(false);
        assertFalse(checked(list, 1));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_check).getVisibility());

        // The row's own share icon shares that file directly, without selection.
        row(list, 0).findViewById(R.id.iv_excel_share).performClick();
        assertEquals(a, shared());
        // A plain item tap opens JxlExcelActivity with the file's name and path as extras.
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(JxlExcelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a.xls", open.getStringExtra("EXCEL_NAME"));
        assertEquals(a, open.getStringExtra("EXCEL_PATH"));
        // Outside selection, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
