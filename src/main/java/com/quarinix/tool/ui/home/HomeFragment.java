/*
 * Home tab that scans for BLE devices named with "BT" or "QH" and then handles the found list one
 * device at a time. For each device it connects, checks the reply, reads a message and adds each
 * accepted device to the shared list adapter. A tap on the add area calls startScan, which needs
 * location enabled and then scans for 4 seconds. Every later step is chained through delays on the
 * main handler: connect and wait 4.5 s, write "CCCC" and wait 1.5 s, check MAC and "AAAA", write
 * "????" and wait 1.5 s, then read the reply. nextDevice advances currentIndex, and message 3 ends
 * the pass. Connection state and replies come from static getters on MyBroadCastReceiver, and the
 * Bluetooth objects are static fields on MainActivity.
 */
package com.quarinix.tool.ui.home;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;
import com.quarinix.tool.bean.BluetoothDeviceInfo;
import com.quarinix.tool.device.DeviceSendAdapter;
import com.quarinix.tool.util.LocationSettings;
import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;
import com.quarinix.tool.util.StatusBarUtils;
import com.quarinix.tool.receiver.MyBroadCastReceiver;
import com.quarinix.tool.ui.view.DeviceExcelActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

//首页的内容
public class HomeFragment extends Fragment {

    private RelativeLayout addLayout;
    private ImageView addImage;
    private RelativeLayout scanLayout;
    private TextView deviceCountText;
    private TextView deviceIndexText;
    private LinearLayout topLayout;
    /**
     * Static and reassigned in every onCreateView, so it always refers to the adapter of the most
     * recently created view.
     */
    public static DeviceSendAdapter deviceAdapter;
    /**
     * Devices found in the current scan, cleared when each scan starts and indexed by currentIndex
     * during the pass.
     */
    private ArrayList<BluetoothDevice> devices;
    private static ListView deviceListView;

    /**
     * True only while the 4-second scan window is open; the timed stop acts only if it is still
     * true.
     */
    private boolean scanning;
    /**
     * Position in devices of the device now being processed; reset to 0 whenever a pass ends.
     */
    private int currentIndex = 0;

    private void startScan() {
        boolean isGpsEnabled = LocationSettings.isGpsOrNetworkEnabled(getContext());

        // With neither GPS nor network location on, only the settings dialog is shown and no scan
        // starts.
        if (!isGpsEnabled) {
            LocationSettings.showLocationSettingsDialog(getContext());
        } else {
            //执行扫描相关操作

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.send_anim);
            animation.setInterpolator(new LinearInterpolator()); //设置插值器
            addImage.setAnimation(animation);
            addImage.startAnimation(animation);

            setScanning(true);
        }

    }


    // 连接后检查是否已连上，连上则写入 CCCC，否则尝试下一个设备
    private void waitForConnection(BluetoothDevice bluetoothDevice, ArrayList<BluetoothDevice> devices) {
        // This is the last action recorded by the receiver; only the exact connected action counts
        // as success.
        String action = MyBroadCastReceiver.getConnectedAction();
        if ("com.quarinix.tool.ACTION_GATT_CONNECTED".equals(action)) {
            Logger.log("-------开始写入设备信息----CCCC---");
            MainActivity.bluetoothService.writeData("CCCC");

            verifyAfterDelay(bluetoothDevice);
        } else {
            // A failed connection skips the device. After the last device the pass ends with a
            // failure toast and message 3, whose delayed disconnect closes any half-open link.
            currentIndex++;
            if (currentIndex >= devices.size()) {
                currentIndex = 0;
                showToast("该设备添加失败,请重试");
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null item is ignored, so a tap that the adapter cannot resolve opens nothing.
            BluetoothDeviceInfo bluetoothDeviceInfo = deviceAdapter.itemAt(position);
            if (bluetoothDeviceInfo == null)
                return;
            Intent intent = new Intent(getContext(), DeviceExcelActivity.class);
            intent.putExtra("DEVICE_NAME", bluetoothDeviceInfo.getName());
            intent.putExtra("DEVICE_ADDRESS", bluetoothDeviceInfo.getAddress());
            // Every "\r\n" pair is removed and the ends are trimmed before the message is passed
            // on.
            intent.putExtra("DEVICE_MSG", bluetoothDeviceInfo.getMsg().replace("\r\n", "").trim());
            startActivity(intent);
        }
    };
    private void writeDeviceMessage(BluetoothDevice bluetoothDevice) {

        String deviceMsg = MyBroadCastReceiver.getDeviceMessage();
        Logger.log("--------device_msg------1:" + deviceMsg);

        // No reply at all counts as a failed device: toast, disconnect, then move on.
        if (deviceMsg == null) {
            Toast.makeText(this.getActivity(), "请检查数据!", Toast.LENGTH_SHORT).show();
            MainActivity.bluetoothService.disconnect();
            nextDevice();
        } else {
            // The first 4 and last 4 characters are dropped. For example, "ABCDhelloWXYZ" (13
            // chars) gives afterHeader "helloWXYZ" and realMessage "hello". A reply of 8 chars or fewer
            // is rejected.
            String afterHeader = deviceMsg.length() > 4 ? deviceMsg.substring(4) : "";

            if (!TextUtils.isEmpty(afterHeader) && afterHeader.length() > 4) {
                Logger.log("--------------1G");
                String realMessage = afterHeader.substring(0, afterHeader.length() - 4);
                // Message 1 refreshes the list so the new entry appears; unlike the failure
                // branches, no disconnect is issued here before moving on.
                deviceAdapter.addDevice(bluetoothDevice, realMessage);
                handler.sendEmptyMessage(1);

                nextDevice();
            } else {
                Toast.makeText(this.getActivity(), "请检查数据!", Toast.LENGTH_SHORT).show();
                MainActivity.bluetoothService.disconnect();
                nextDevice();
            }
        }


    }

    private void verifyDevice(BluetoothDevice bluetoothDevice) {
        // A device passes only when the MAC reported by the receiver equals its own address and
        // the checked reply is exactly "AAAA"; either mismatch disconnects it and moves on.
        String mac = MyBroadCastReceiver.getDeviceMac();

        String state = MyBroadCastReceiver.getCheckedData();
        Logger.log("-----startSendDevice------:" + mac + "-------" + state);

        if (bluetoothDevice.getAddress().equals(mac)) {

            if ("AAAA".equals(state)) {
                Logger.log("-----------1");
                startWriting(bluetoothDevice);

            } else {
                Logger.log("-----------:-1");
                MainActivity.bluetoothService.disconnect();
                nextDevice();
            }


        } else {
            Logger.log("-----------:-2");
            MainActivity.bluetoothService.disconnect();
            nextDevice();

        }
    }

    private void nextDevice() {
        currentIndex++;
        // With 3 devices, finishing index 2 makes currentIndex 3, which is at least 3, so it
        // resets to 0 and the pass ends with message 3.
        if (currentIndex >= devices.size()) {
            currentIndex = 0;
            Logger.log("-----------:-3");
            showToast("已完成设备扫描添加");
            handler.sendEmptyMessage(3);
        } else {
            Logger.log("-----------:2");
            handler.sendEmptyMessage(2);

        }
    }

    private void showToast(String text) {
        // Stops the spinning add icon started in startScan, which marks the end of the work.
        addImage.clearAnimation();
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void connectDevice(ArrayList<BluetoothDevice> devices, BluetoothDevice bluetoothDevice) {
        Logger.log("-------开始添加设备-------" + bluetoothDevice.getAddress());
        // Before connecting, sends the disconnected action with the literal string "null" as MAC
        // and data; the connected action is then checked 4.5 s later.
        Intent intent = new Intent("com.quarinix.tool.ACTION_GATT_DISCONNECTED");
        intent.putExtra("com.quarinix.tool.DEVICE_MAC", "null");
        intent.putExtra("com.quarinix.tool.EXTRA_DATA", "null");
        requireActivity().sendBroadcast(intent);

        MainActivity.bluetoothService.connect(bluetoothDevice.getAddress());

        handler.postDelayed(() -> waitForConnection(bluetoothDevice, devices), 4500);
    }

    private void setScanning(boolean start) {
        if (start) {
            handler.postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // If onPause already cleared scanning, this timed stop does nothing, so no
                    // per-device pass starts.
                    if (scanning) {
                        scanning = false;

                        MainActivity.bluetoothAdapter.stopLeScan(scanCallback);

                        if (devices.size() > 0) {
                            Toast.makeText(HomeFragment.this.getActivity(), "扫描结束,正在识别设备信息...", Toast.LENGTH_SHORT).show();
                            scanLayout.setVisibility(View.VISIBLE);
                            // Shows the total number of devices; message 2 shows currentIndex + 1
                            // beside it as progress.
                            deviceCountText.setText("" + devices.size());
                            handler.sendEmptyMessage(2);//进行一个一个添加扫描到的蓝牙设备
                        } else {
                            showNoDevice();
                        }
                    }
                }
            }, 4000);
            scanning = true;
            handler.sendEmptyMessage(1);
            // The list is emptied before the scan starts, so the callback collects into a fresh
            // list; the 4 s stop above was posted earlier but runs after this.
            devices.clear();
            MainActivity.bluetoothAdapter.startLeScan(this.scanCallback);

        } else {
            scanning = false;
            // The null checks let this be called from onPause even when no scan was set up.
            if (MainActivity.bluetoothAdapter != null && this.scanCallback != null)
                MainActivity.bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            /**
             *
             * 获取蓝牙设备的信息
             */
            if (devices.contains(bluetoothDevice)) {
                return;
            }

            // Only named devices starting with "BT" or "QH" are kept; repeats are dropped above,
            // so each device is handled once per pass.
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && (bluetoothDevice.getName().startsWith("BT") || bluetoothDevice.getName().startsWith("QH"))) {
                devices.add(bluetoothDevice);
            }

        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    deviceIndexText.setText("" + (currentIndex + 1));
                    // This guard stops a queued message 2 from reading past the end of the list if
                    // it shrank in the meantime.
                    if (currentIndex < devices.size())
                        connectDevice(devices, devices.get(currentIndex));
                    break;
                case 3:
                    // Hiding the progress row makes the add area respond to taps again; the link
                    // is dropped 2 s later.
                    scanLayout.setVisibility(View.INVISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.bluetoothService.disconnect();
                        }
                    }, 2000);

                    break;
                default:
                    break;
            }
        }
    };

    private void startWriting(BluetoothDevice bluetoothDevice) {
        Logger.log("=====================????====================");
        // Sends the "????" request; its reply is read 1.5 s later by writeDeviceMessage.
        MainActivity.bluetoothService.writeData("????");
        handler.postDelayed(() -> writeDeviceMessage(bluetoothDevice), 1500);

    }

    private void verifyAfterDelay(BluetoothDevice bluetoothDevice) {
        handler.postDelayed(() -> verifyDevice(bluetoothDevice), 1500);

    }


    @Override
    public void onStop() {
        super.onStop();

        // Drops every pending message and delayed step, which stops the per-device chain, so its
        // progress goes too and "add" works again.
        handler.removeCallbacksAndMessages(null);
        scanLayout.setVisibility(View.INVISIBLE);

    }

    public void showNoDevice() {
        addImage.clearAnimation();
        Toast.makeText(this.getActivity(), "没有发现蓝牙设备信息...", Toast.LENGTH_SHORT).show();
    }

    /****
     * 界面的布局更新
     */


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        StatusBarUtils.setStatusBar(getActivity(), false, true);
        View root = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);

        topLayout = root.findViewById(R.id.ll_home_top);

        // Uses the same 90 threshold as the email page for hiding the top bar.
        if (StatusBarUtils.getStatusBarHeight(requireActivity()) > 90) {
            topLayout.setVisibility(View.GONE);
        }
        addLayout = root.findViewById(R.id.rl_dev_add);
        addImage = root.findViewById(R.id.iv_dev_add);
        deviceListView = root.findViewById(R.id.lv_send_devices);
        scanLayout = root.findViewById(R.id.rl_scan_btnn);
        deviceIndexText = root.findViewById(R.id.tv_device_ii);
        deviceCountText = root.findViewById(R.id.tv_device_totall);
        addLayout.setOnClickListener(addClickListener);
        // The list and the adapter are recreated with each view, so the static adapter changes
        // whenever the view is rebuilt.
        devices = new ArrayList<>();
        deviceAdapter = new DeviceSendAdapter(requireActivity());
        deviceListView.setAdapter(deviceAdapter);

        deviceListView.setOnItemClickListener(itemClickListener);

        return root;
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress shows while a per-device pass runs; a tap then would start a second
            // pass over the same list, so it is ignored.
            if (scanLayout.getVisibility() == View.VISIBLE) return;
            startScan();
        }
    };

    @Override
    public void onDestroy() {
        // 在销毁时确保移除 handler 中的消息
        handler.removeCallbacksAndMessages(null);
        // 停止蓝牙扫描和断开连接
        MainActivity.bluetoothService.disconnect();
        // Scanning stops after the handler is cleared, so no queued step can restart work after
        // destruction.
        MainActivity.bluetoothAdapter.stopLeScan(this.scanCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing scanning here also cancels the pending 4-second stop's work, so pausing during
        // a scan starts no pass.
        setScanning(false);


    }

    /****
     * 首页里面的内容恢复
     */
    @Override
    public void onResume() {
        super.onResume();
        String jsonString = SharedPreferencesHelper.getInstance(this.getActivity()).getString("device_name");
        // The stored value is an encoded map read by NestedDataCodec; a string of 4 characters or
        // fewer is treated as no saved devices.
        if (jsonString != null && jsonString.length() > 4) {
            Map<String, Object> temp = NestedDataCodec.decodeMap(jsonString);
            Set<Map.Entry<String, Object>> entries = temp.entrySet();
            // Clearing before refilling keeps repeated resumes from duplicating entries.
            deviceAdapter.clear();
            for (Map.Entry<String, Object> entry : entries) {
                String key = entry.getKey();
                // Every map value must be a String, or this cast throws; each value plus "????"
                // also forms the key of its stored message.
                String value = (String) entry.getValue();

                String msg = SharedPreferencesHelper.getInstance(this.getActivity()).getString(value + "????");

                deviceAdapter.addItem(key, value, msg);
            }
        } else {
            deviceAdapter.clear();
        }
        deviceAdapter.notifyDataSetChanged();
    }


}
