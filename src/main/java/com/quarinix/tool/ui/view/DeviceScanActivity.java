/*
 * Scans for nearby BLE devices for 2.4 seconds, then tests the named ones one at a time and adds
 * each device that passes to the on-screen list with the data it reported. A test connects by MAC
 * address. After fixed delays it sends a check command, compares the reply with "AAAA", sends a
 * data request and trims that reply. Replies are not passed in as arguments; they are read from
 * static getters on MyBroadCastReceiver. The shared index field is the cursor into the scanned
 * list, and handler messages 1, 2 and 3 refresh the list, test the device at index, and disconnect
 * and close the screen.
 */
package com.quarinix.tool.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;
import com.quarinix.tool.device.DeviceAdapter;
import com.quarinix.tool.receiver.MyBroadCastReceiver;
import com.quarinix.tool.util.Logger;

import java.util.ArrayList;

/**
 * 搜索连接蓝牙设备
 */
public class DeviceScanActivity extends Activity {
    /**
     * These views and the context are static so that the static showNoDevice can reach them; they
     * are set in onCreate, so showNoDevice needs onCreate to have run.
     */
    @SuppressLint("StaticFieldLeak")
    private static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private static LinearLayout scanLayout;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Holds only devices that passed both checks, with their trimmed data; the scanned list is
     * kept separately in devices.
     */
    private DeviceAdapter adapter;
    /**
     * True only between startLeScan and the stop; the delayed stop timer acts only while this is
     * true, so an earlier setScanning(false) turns that timer into a no-op.
     */
    private boolean scanning;
    /**
     * Every named device found in the current scan, in discovery order, which is also the order in
     * which they are tested.
     */
    private ArrayList<BluetoothDevice> devices;
    private RelativeLayout scanButtonLayout;
    private TextView indexText;
    private TextView totalText;

    /**
     * Skips devices already listed and devices with an empty or missing name, so unnamed devices
     * are never tested.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            //未添加过且名字不为空则添加到列表中
            if (!devices.contains(device) && !TextUtils.isEmpty(device.getName())) {
                devices.add(device);
            }
        }
    };

    /**
     * Zero-based position in devices of the device under test; it goes back to 0 after the last
     * device is handled.
     */
    private int index = 0;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // With index 0 the counter shows "1", so it reads as "1 of total".
                    indexText.setText(index+1+"");
                    if (index < devices.size()) {
                        connectDevice(devices,devices.get(index));
                    }
                    break;
                case 3:
                    //释放一下
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.bluetoothService.disconnect();
                            finish();
                        }
                    },2000);
                    break;
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.clear();
            setScanning(true);
            // Passing false for scanClickable makes the scan button unclickable until scanning or
            // testing ends.
            showScanState("开始扫描附近蓝牙设备...",View.VISIBLE,true,false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_control_activity);
        // Kept for the toast in the static showNoDevice, which has no activity instance to use.
        appContext = getApplicationContext();
        LinearLayout backLayout = findViewById(R.id.ll_back);
        progressBar = findViewById(R.id.pb_scan);
        ListView deviceList = findViewById(R.id.lv_scan_devices);
        scanLayout = findViewById(R.id.ll_scan_device);
        backLayout.setOnClickListener(backClickListener);
        scanLayout.setOnClickListener(scanClickListener);
        devices = new ArrayList<>();
        scanButtonLayout = findViewById(R.id.rl_scan_btn);
        indexText = findViewById(R.id.tv_device_i);
        totalText = findViewById(R.id.tv_device_total);
        adapter = new DeviceAdapter(this);
        deviceList.setAdapter(adapter);
    }


    /**
     * 扫描下一个连接
     */
    private void advanceScan() {
        // With 3 devices and index at 2, index becomes 3 and 3 >= 3, so it resets to 0, hides the
        // counter, shows the completion toast and sends 3 to close; otherwise it sends 2 to test
        // the next device.
        index++;
        if (index >= devices.size()) {
            index = 0;
            Logger.log("-----------:-3");
            scanButtonLayout.setVisibility(View.GONE);
            showScanState("已完成设备扫描添加",View.INVISIBLE,false,true);
            handler.sendEmptyMessage(3);
        } else {
            Logger.log("-----------:2");
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Sets the progress bar and the scan button's clickability together and shows the message as a
     * short toast.
     */
    private void showScanState(String content,int visibility,boolean activated,boolean scanClickable) {
        progressBar.setActivated(activated);
        progressBar.setVisibility(visibility);
        scanLayout.setClickable(scanClickable);
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 连接扫描到的蓝牙设备
     */
    private void connectDevice(final ArrayList<BluetoothDevice> devices,final BluetoothDevice device) {
        // Each device gets 4.5 s to connect, then 1.5 s for the check reply and 1.5 s for the
        // data, so a device that passes takes about 7.5 s.
        // What the previous device reported is cleared first, as on the home page, so a device
        // that stays silent is not judged by it. The literal text "null" is sent.
        Intent intent = new Intent("com.quarinix.tool.ACTION_GATT_DISCONNECTED");
        intent.putExtra("com.quarinix.tool.DEVICE_MAC", "null");
        intent.putExtra("com.quarinix.tool.EXTRA_DATA", "null");
        sendBroadcast(intent);
        // The result of connect is not awaited; the connected action the receiver last recorded is
        // checked 4.5 s later instead.
        MainActivity.bluetoothService.connect(device.getAddress());
        /**
         * 模拟延时连接，查看连接是否成功
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //连接成功
                if ("com.quarinix.tool.ACTION_GATT_CONNECTED".equals(MyBroadCastReceiver.getConnectedAction())) {
                    // Sends the check command; checkConnection reads the reply 1.5 s later and
                    // expects "AAAA".
                    MainActivity.bluetoothService.writeData("CCCC");
                    checkConnection(device);
                } else {//连接失败
                    // Moves the cursor as advanceScan does, but after the last device it shows the
                    // failure message and keeps the counter layout visible.
                    index++;
                    if (index >= devices.size()) {
                        index = 0;
                        showScanState("该设备添加失败,请重试",View.INVISIBLE,false,true);
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        },4500);
    }

    /**
     * 蓝牙扫描状态
     */
    private void setScanning(boolean enable) {
        // The stop timer is posted before startLeScan, and it runs 2.4 s later only if scanning is
        // still true. If any devices were found, it shows the total and sends 2, which tests the
        // device at the current index.
        if (enable) {
            /**
             * 2.4秒后停止搜索蓝牙
             */
            handler.postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (scanning) {
                        scanning = false;
                        MainActivity.bluetoothAdapter.stopLeScan(scanCallback);
                        Logger.log("-------mLeDevices-------:" + devices.size());
                        if (devices.size() > 0) {
                            Toast.makeText(getApplicationContext(), "扫描结束,正在识别设备信息...", Toast.LENGTH_SHORT).show();
                            scanButtonLayout.setVisibility(View.VISIBLE);
                            totalText.setText(devices.size()+"");
                            handler.sendEmptyMessage(2);
                        }else {
                            showNoDevice();
                        }
                    }
                }
            },2400);
            // Both lists are emptied before scanning so that a rescan starts from nothing, and
            // message 1 redraws the now empty list.
            scanning = true;
            adapter.clear();
            handler.sendEmptyMessage(1);
            devices.clear();
            MainActivity.bluetoothAdapter.startLeScan(scanCallback);
        } else {
            // Clearing the flag here makes any pending stop timer do nothing.
            scanning = false;
            MainActivity.bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * 设备数据采集
     */
    private void readDeviceData(final BluetoothDevice device) {
        //开启读取数据
        Logger.log("=====================????====================");
        // Sends the data request; the reply is read 1.5 s later from the receiver.
        MainActivity.bluetoothService.writeData("????");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String message = MyBroadCastReceiver.getDeviceMessage();
                // A missing or too-short reply shows a toast, disconnects and moves on to the next
                // device.
                if (message == null) {
                    Toast.makeText(getApplicationContext(), "请检查数据!", Toast.LENGTH_SHORT).show();
                    MainActivity.bluetoothService.disconnect();
                    advanceScan();
                } else {
                    //获取数到有效数据
                    String afterHeader = message.length() > 4 ? message.substring(4) : "";
                    //判断数据有效性
                    if (TextUtils.isEmpty(afterHeader) || afterHeader.length() <= 4) {
                        Toast.makeText(getApplicationContext(), "请检查数据!", Toast.LENGTH_SHORT).show();
                        MainActivity.bluetoothService.disconnect();
                        advanceScan();
                    } else {
                        Logger.log("--------------1G");
                        //检测没有问题添加设备到列表中
                        String realMessage = afterHeader.substring(0, afterHeader.length() - 4);
                        // Shows the device with its payload; message 1 redraws the list before the
                        // next device is tested.
                        adapter.addDevice(device,realMessage);
                        handler.sendEmptyMessage(1);
                        advanceScan();
                    }
                }
            }
        },1500);
    }

    /**
     * 设备连接检测
     */
    private void checkConnection(final BluetoothDevice device) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //蓝牙mac地址和连接mac地址一致
                if (device.getAddress().equals(MyBroadCastReceiver.getDeviceMac())) {
                    String data = MyBroadCastReceiver.getCheckedData();
                    //连接检测数据，连接成功
                    if ("AAAA".equals(data)) {
                        //开始采集数据
                        Logger.log("-----------1");
                        readDeviceData(device);
                    } else {//连接失败
                        Logger.log("-----------:-1");
                        MainActivity.bluetoothService.disconnect();
                        advanceScan();
                    }
                } else {//连接失败
                    Logger.log("-----------:-2");
                    MainActivity.bluetoothService.disconnect();
                    advanceScan();
                }
            }
        },1500);
    }

    /**
     * Does what showScanState does with INVISIBLE, false and true, but is static and toasts
     * through appContext.
     */
    public static void showNoDevice() {
        progressBar.setActivated(false);
        progressBar.setVisibility(View.INVISIBLE);
        scanLayout.setClickable(true);
        Toast.makeText(appContext, "没有发现蓝牙设备信息...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 移除未处理的消息事件并断开连接
     */
    @Override
    protected void onDestroy() {
        // Removing every pending message and runnable keeps the delayed test steps from touching
        // views after destroy.
        handler.removeCallbacksAndMessages(null);
        MainActivity.bluetoothService.disconnect();
        super.onDestroy();
    }

    /**
     * 如果activity失去焦点，关闭扫描设备
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops only an ongoing scan; connection and check steps already posted on the handler
        // keep running.
        setScanning(false);
    }
}
