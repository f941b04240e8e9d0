/*
 * Lists the data files recorded for one Bluetooth device, imports new ones from it, and lets the
 * user select, share or delete entries. onStart rebuilds the adapter from the list stored under
 * "excel_name:" plus the device address, and deleting writes the reduced list back under that key.
 * An import connects, sends the phone's coordinates after 3 s, then polls the received data every
 * 2 s. excelReceiver reports a finished or failed write through resultHandler, and each of these
 * outcomes ends in showToastAndReset. Selection mode is shared state (isSelecting, isSelectModeOn,
 * each item's select and checked flags, and selectedItems), which resetSelection and onBackPressed
 * clear together.
 */
package com.quarinix.tool.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;
import com.quarinix.tool.device.ExcelAdapter;
import com.quarinix.tool.bean.ExcelItem;
import com.quarinix.tool.location.GpsLocator;
import com.quarinix.tool.util.FileShare;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;
import com.quarinix.tool.util.StatusBarUtils;
import com.quarinix.tool.util.ZipUtils;
import com.quarinix.tool.receiver.MyBroadCastReceiver;
import com.quarinix.tool.service.NewBlueToothService;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's selection listener so checkbox changes in rows reach selectedItems.
 */
public class DeviceExcelActivity extends Activity implements ExcelAdapter.OnSelectionChangedListener {

    private Context context;
    private ListView listView;
    private LinearLayout backLayout;
    private LinearLayout delLayout;
    private LinearLayout selectLayout;
    private RelativeLayout scanLayout;
    private FButton allButton;
    private FButton shareButton;
    private FButton deleteButton;
    private FButton cancelButton;
    private ProgressBar scanProgress;
    private static FButton importButton;

    /**
     * Static, so it outlives a single instance of the screen; onCreate sets it false again.
     */
    private static boolean isSelecting;
    /**
     * Read by the delete-area toggle to decide whether the next tap enters or leaves selection
     * mode; the cancel, reset and back paths clear it too.
     */
    private boolean isSelectModeOn = false;
    private String deviceName;
    private String deviceMsg;
    private String excelPath;
    private String deviceAddress;

    private GpsLocator gpsLocator;
    /**
     * Filled by DeviceLocationCallback; until a fix arrives both stay at 0.0, and that is what an
     * import would send.
     */
    private double longitude;
    private double latitude;

    private ExcelAdapter adapter;
    private Timer timer;
    private TimerTask refreshTask;
    private RelativeLayout buttonLayout;

    /**
     * Checked items, kept in step with each item's checked flag by onSelectionChanged and by the
     * select-all, reset and back paths.
     */
    private List<ExcelItem> selectedItems;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When itemAt gives null the tap has no effect.
            ExcelItem item = adapter.itemAt(position);
            if (item == null) return;
            Intent intent = new Intent(getApplicationContext(), JxlExcelActivity.class);
            intent.putExtra("EXCEL_NAME", item.getExcelName());
            intent.putExtra("EXCEL_PATH", item.getExcelPath());
            startActivity(intent);
            isSelecting = false;
        }
    };

    // 定义长按监听器
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false while already selecting leaves the long press unconsumed, so it
            // cannot start selection a second time.
            if (isSelecting) return false;
            selectLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            isSelecting = true; // 开启选择模式

            // Every row switches to select mode and the pressed row becomes the first selection;
            // the list then stops taking clicks until the mode ends.
            int select = adapter.getCount();
            for (int i = 0; i < select; i++) { // 遍历所有条目
                adapter.itemAt(i).setSelectMode(true); // 设置选择状态
            }
            ExcelItem selected = adapter.itemAt(position);
            selected.setChecked(true);
            selectedItems.add(selected);
            adapter.notifyDataSetChanged();
            listView.setClickable(false);
            listView.setLongClickable(false);
            return true;
        }
    };

    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each import starts a new history, counter, Timer and TimerTask, because a TimerTask
            // can be scheduled only once and a cancelled Timer accepts no more tasks.
            scanHistory = new ArrayList<>();
            unchangedPollCount = 0;
            initScanTimer();
            MainActivity.bluetoothService.connect(deviceAddress);
            scanLayout.setVisibility(View.VISIBLE);
            scanProgress.setActivated(true);
            importButton.setClickable(false);
            delLayout.setClickable(false);
            // The 3 s delay gives the connect request time to complete before the receiver's last
            // connected action is checked.
            resultHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("com.quarinix.tool.ACTION_GATT_CONNECTED".equals(MyBroadCastReceiver.getConnectedAction())) {
                        /*经纬度 格式*/
                        locationText = "经度：" + longitude + "----纬度：" + latitude;
                        // The coordinates go out tagged "RRRR"; a false return ends the import at
                        // once.
                        boolean sent = MainActivity.bluetoothService.writeDataWithTag("RRRR", locationText);
                        if (sent) {
                            // Polling starts with no delay and repeats every 2000 ms until a reset
                            // cancels it.
                            timer.schedule(refreshTask, 0, 2000);
                        } else {
                            showToastAndReset("请检查设备,再试一次吧..");
                        }
                    } else {
                        showToastAndReset("请检查设备,再试一次吧..");
                    }
                }
            }, 3000);
        }
    };

    /**
     * Ends an import in any outcome: shows the toast, hides the progress, re-enables the import
     * and delete controls, stops polling and disconnects.
     */
    public void showToastAndReset(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        scanProgress.setActivated(false);
        scanLayout.setVisibility(View.INVISIBLE);
        importButton.setClickable(true);
        delLayout.setClickable(true);
        // Nulling both after cancelling makes the next import build fresh ones through
        // initScanTimer.
        if (timer != null || refreshTask != null) {
            timer.cancel();
            refreshTask.cancel();
            refreshTask = null;
            timer = null;
        }
        MainActivity.bluetoothService.disconnect();
    }


    /**
     * 分享选中的文件,多个文件时先打包成zip再分享
     *
     * @param v
     */
    private void shareExcel(View v) {
        List<ExcelItem> selectedItems = this.selectedItems;
        if (selectedItems == null || selectedItems.size() <= 0) {
            Toast.makeText(this, "请选择要分享的文件", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < this.selectedItems.size(); i++) {
            String excelPath = this.selectedItems.get(i).getExcelPath();
            paths.add(excelPath);
        }
        try {
            long now = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String datetime = dateFormat.format(now);
            // Two or more paths are zipped first. The path below is rebuilt from the same datetime
            // string, so it names the archive just written, while a single file is shared as it
            // is.
            if (paths.size() > 1) {
                File zipFile = new File(getApplication().getExternalFilesDir(null).getPath() + File.separator + "数据文件分享" + datetime + ".zip");
                ZipUtils.zipFiles(paths, zipFile.getPath());
            }
            String path = paths.size() == 1 ? paths.get(0) :
                    getApplication().getExternalFilesDir(null).getPath() + File.separator + "数据文件分享" + datetime + ".zip";
            FileShare.shareFile(getApplicationContext(), path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Selection is reset even when zipping threw an IOException, which is only printed.
        resetSelection(adapter.getItems());
    }

    // 定时检查接收的数据,连续15次没有变化则提示检查设备
    private void initScanTimer() {
        timer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The first tick only records a sample; comparing starts on the second tick.
                if (scanHistory.size() == 0) {
                    scanHistory.add(NewBlueToothService.getReceivedData());
                } else {
                    // scanHistory never holds more than one entry, the sample from the previous
                    // tick. The count rises whenever the new sample equals that one and starts
                    // again when the data changes, so 15 unchanged ticks in a row at the 2000 ms
                    // period take at least 30 s.
                    String history = scanHistory.get(0);
                    if (history.equals(NewBlueToothService.getReceivedData())) {
                        unchangedPollCount++;
                    } else {
                        unchangedPollCount = 0;
                    }
                    scanHistory.remove(0);
                    scanHistory.add(NewBlueToothService.getReceivedData());
                    // The check is for exactly 15, so the reset is requested once. runOnUiThread
                    // is needed because a TimerTask runs on the Timer's own thread, while
                    // showToastAndReset touches views.
                    if (unchangedPollCount == 15) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToastAndReset("请检查设备,再试一次吧..");
                            }
                        });

                    }
                }
            }
        };
    }

    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        delLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering marks every row selectable and disables list clicks; leaving undoes
                // both and brings back the bottom buttons.
                if (isSelectModeOn) {
                    isSelectModeOn = false;
                    selectLayout.setVisibility(View.GONE); // 隐藏选择按钮布局
                    buttonLayout.setVisibility(View.VISIBLE);
                    isSelecting = false; // 关闭选择模式

                    int select = adapter.getCount();
                    for (int i = 0; i < select; i++) { // 遍历所有条目
                        adapter.itemAt(i).setSelectMode(false); // 设置选择状态
                    }
                    adapter.notifyDataSetChanged();
                    listView.setClickable(true);
                    listView.setLongClickable(true);
                } else {
                    isSelectModeOn = true;
                    selectLayout.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                    isSelecting = true; // 开启选择模式

                    int select = adapter.getCount();
                    for (int i = 0; i < select; i++) { // 遍历所有条目
                        adapter.itemAt(i).setSelectMode(true); // 设置选择状态
                    }
                    adapter.notifyDataSetChanged();
                    listView.setClickable(false);
                    listView.setLongClickable(false);
                }
            }
        });

        // The adapter reports checkbox changes through onSelectionChanged.
        adapter.setListener(this);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        //选择的4个按钮面板,分别是: 全选,分享,删除,取消
        initActionButtons();

        importButton.setOnClickListener(importClickListener);
    }

    private void initActionButtons() {
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ExcelItem> items = adapter.getItems(); // 获取数据源
                int itemCount = items.size();  // 获取条目数量
                int selectedCount = selectedItems.size(); // 获取选中条目数量

                // Equal counts mean everything is already checked, so the tap unchecks all.
                // Otherwise the list is cleared first and refilled with every item, so nothing is
                // added twice; for 3 rows with 1 checked, all 3 end up checked and selectedItems
                // holds 3.
                if (itemCount == selectedCount) { // 全选状态
                    selectedItems.clear(); // 清空选中状态集合
                    for (int i = 0; i < items.size(); i++) { // 遍历数据源
                        ExcelItem item = items.get(i);
                        item.setChecked(false); // 更新选中状态
                    }
                } else { // 非全选状态
                    selectedItems.clear(); // 清空选中状态集合
                    for (int i = 0; i < items.size(); i++) { // 遍历数据源
                        ExcelItem item = items.get(i);
                        item.setChecked(true); // 更新选中状态
                        item.setSelectMode(true);
                        selectedItems.add(item); // 添加到选中结合中
                    }
                }
                // 通知数据发生变化
                adapter.notifyDataSetChanged();
            }
        });

        //分享
        shareButton.setOnClickListener((v -> {
            shareExcel(v);
        }));

        //删除
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The remaining items are encoded and stored under the same key onStart reads, so
                // the deletion holds after a reload.
                if (selectedItems != null && selectedItems.size() > 0) {
                    ArrayList<ExcelItem> items = adapter.getItems();
                    items.removeAll(selectedItems); // 删除选中条目
                    String dataset = NestedDataCodec.encodeList(items);
                    SharedPreferencesHelper.getInstance(getApplicationContext()).putString("excel_name:" + deviceAddress, dataset);
                    // 重置选择状态
                    resetSelection(items);
                } else {
                    Toast.makeText(DeviceExcelActivity.this, "请选择要删除的条目", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelectModeOn = false;
                // Resets only while selection mode is on; otherwise the tap just clears
                // isSelectModeOn.
                if (isSelecting) {
                    ArrayList<ExcelItem> items = adapter.getItems();
                    resetSelection(items);
                }
            }
        });
    }

    /**
     * Returns the screen to normal mode: clears every row's flags and selectedItems, redraws the
     * list, restores list clicks and swaps the bottom panels back.
     */
    private void resetSelection(ArrayList<ExcelItem> items) {
        for (int i = 0; i < items.size(); i++) {
            ExcelItem item = items.get(i);
            item.setChecked(false);
            item.setSelectMode(false);
        }
        //清空数据集
        this.selectedItems.clear();

        //更新数据集
        adapter.notifyDataSetChanged();

        //标记选择的开关
        isSelecting = false;  // 关闭选择模式
        isSelectModeOn = false;

        //恢复ListView的侦听
        listView.setClickable(true);
        listView.setLongClickable(true);

        //恢复底部的按钮面板
        buttonLayout.setVisibility(View.VISIBLE);
        selectLayout.setVisibility(View.GONE); // 隐藏选择按钮布局
    }

    private String locationText;
    /**
     * Number of consecutive polls whose sample matched the one before.
     */
    private int unchangedPollCount = 0;
    /**
     * Holds at most the previous poll's sample.
     */
    private ArrayList<String> scanHistory;

    @SuppressLint("HandlerLeak")
    public final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    showToastAndReset("请检查测量数据!");
                    break;
                case 1:
                    // The adapter already holds the new item from saveItem; this redraws the list
                    // before the reset.
                    adapter.notifyDataSetChanged();
                    showToastAndReset("数据导入完成!");
                    break;
            }
        }
    };

    private final BroadcastReceiver excelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "write_over" and "write_error" markers in excel_data act; any other value
            // is ignored and the poll timer keeps watching.
            if ("EXCEL_DATA".equals(action)) {
                String excelData = intent.getStringExtra("excel_data");
                if (!TextUtils.isEmpty(excelData) && excelData.equals("write_over")) {
                    String excelName = intent.getStringExtra("excel_name");
                    String excelTime = intent.getStringExtra("excel_time");
                    excelPath = intent.getStringExtra("excel_path");
                    // saveItem receives the name, path, time and this device's address, and
                    // message 1 then finishes the import.
                    adapter.saveItem(excelName, excelPath, excelTime, deviceAddress);
                    resultHandler.sendEmptyMessage(1);
                } else if (!TextUtils.isEmpty(excelData) && excelData.equals("write_error")) {
                    resultHandler.sendEmptyMessage(2);
                }
            }
        }
    };

    @Override
    public void onSelectionChanged(ExcelItem item) {
        // The contains checks keep selectedItems free of duplicates, so repeated events change
        // nothing.
        if (item.isChecked()) { // 选中状态
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        } else { // 未选中状态
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back only leaves the mode, using the same steps as resetSelection;
        // outside it the activity closes.
        if (isSelecting) { // 处于选择模式
            selectedItems.clear(); // 清空选中列表
            for (ExcelItem item : adapter.getItems()) {
                item.setChecked(false);
                item.setSelectMode(false);
            }
            adapter.notifyDataSetChanged(); // 刷新列表
            isSelecting = false; // 退出选择模式
            isSelectModeOn = false;
            listView.setClickable(true);
            listView.setLongClickable(true);
            buttonLayout.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE); // 隐藏选择按钮布局
        } else { // 非选择模式
            super.onBackPressed(); // 调用父类方法（退出 Activity）
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_excel_activity);
        StatusBarUtils.setStatusBarStyle(this, false, true);

        LinearLayout linearLayout = findViewById(R.id.ll_excel_top);
        if (StatusBarUtils.getStatusBarHeight(this) > 90) {
            linearLayout.setVisibility(View.GONE);
        }
        // Reset here because the static flag may still hold an earlier screen's state.
        isSelecting = false; // 默认未选中状态

        Intent intent = getIntent();
        context = getApplicationContext();
        deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        deviceMsg = intent.getStringExtra("DEVICE_MSG");
        // Registered here and unregistered in onDestroy, so import results arrive for as long as
        // the screen exists.
        registerReceiver(excelReceiver, MyBroadCastReceiver.buildIntentFilter());
        selectedItems = new ArrayList<>();

        TextView tv = findViewById(R.id.tv_device_msg_name);
        tv.setText(deviceName);

        TextView tm = findViewById(R.id.tv_device_msg_mac);
        tm.setText(deviceAddress);

        TextView ds = findViewById(R.id.tv_device_msg);
        ds.setText(deviceMsg);
        importButton = findViewById(R.id.btn_import_data);
        scanProgress = findViewById(R.id.pb_device_scan);
        listView = findViewById(R.id.lv_device_excel);
        backLayout = findViewById(R.id.ll_msg_back);
        selectLayout = findViewById(R.id.ll_select_btn);
        scanLayout = findViewById(R.id.rl_pb_scan);
        delLayout = findViewById(R.id.ll_del_device_excel);
        allButton = findViewById(R.id.btn_all);
        shareButton = findViewById(R.id.btn_share);
        deleteButton = findViewById(R.id.btn_del);
        cancelButton = findViewById(R.id.btn_cancel);
        buttonLayout = findViewById(R.id.rl_btn);
        adapter = new ExcelAdapter(this);
        listView.setAdapter(adapter); // 设置适配器

        //获取当前手机的经纬度
        gpsLocator = GpsLocator.getInstance(getApplicationContext(), this);
        gpsLocator.setHandler(resultHandler);
        // Coordinates arrive through DeviceLocationCallback and wait in longitude and latitude for
        // the next import.
        gpsLocator.requestLocation(new DeviceLocationCallback(), true);
        initListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gpsLocator.stopLocation();
        // An import still polling stops with the screen.
        if (timer != null) {
            timer.cancel();
        }
        // Drops the pending 3 s import step and any queued results so none run after the views are
        // gone.
        resultHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(excelReceiver);
        MainActivity.bluetoothService.disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from a file view, so the list is rebuilt from
        // storage each time.
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
        String dataset = sharedPreferencesHelper.getString("excel_name:" + deviceAddress);
        // Values of 4 characters or fewer, including empty, leave the adapter untouched.
        if (dataset != null && dataset.length() > 4) {
            List<Object> items = NestedDataCodec.decodeList(dataset);
            // Clearing first keeps a repeated onStart from listing entries twice.
            adapter.clear();
            for (int i = 0; i < items.size(); i++) {
                try {
                    // Each decoded element is read as JSON with excelName, excelPath and
                    // excelTime; an element missing any of them is skipped, and the rest still
                    // load.
                    JSONObject item = new JSONObject(items.get(i).toString());
                    String excelName = item.getString("excelName");
                    String excelPath = item.getString("excelPath");
                    String excelTime = item.getString("excelTime");
                    adapter.saveItem(excelName, excelPath, excelTime, deviceAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    class DeviceLocationCallback implements com.quarinix.tool.location.LocationCallback {


        @Override
        public void onLocation(Location location) {
            // A null fix is ignored, keeping the last coordinates.
            if (location == null) {
                return;
            }
            //获取经度
            longitude = location.getLongitude();
            //获取纬度
            latitude = location.getLatitude();
        }

        @Override
        public void onProviderState(int state) {

        }

        @Override
        public void onStatus(String provider, int status, Bundle extras) {

        }
    }

}
