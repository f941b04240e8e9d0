/*
 * Shows one saved device's name, address and message, refreshes the message from the device over
 * Bluetooth, and deletes the device with its stored data. A refresh connects, writes the "????"
 * request after 3 s, and reads the reply 2 s later from MyBroadCastReceiver. It stores and shows
 * the text between the reply's 4-character header and trailer, and every branch ends in
 * resetRefreshState, which disconnects. Deleting removes the address from the stored "device_name"
 * map and from HomeFragment's list, clears the keys kept for that address, and closes the screen.
 */
package com.quarinix.tool.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinix.tool.MainActivity;
import com.quarinix.tool.R;
import com.quarinix.tool.receiver.MyBroadCastReceiver;
import com.quarinix.tool.ui.home.HomeFragment;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;
import com.quarinix.tool.util.StatusBarUtils;

import info.hoang8f.widget.FButton;

import java.util.Collection;
import java.util.Map;

public class DeviceMsgActivity extends Activity {

    private LinearLayout backLayout;
    private LinearLayout refreshLayout;
    private TextView nameView;
    private TextView macView;
    private TextView msgView;
    private FButton deleteButton;
    private String deviceName;
    private String deviceAddress;
    private ProgressBar progressBar;

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no stored device map there is nothing to update, and the screen stays open.
            String dataset = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("device_name");
            if (dataset == null || dataset.length() <= 0) {
                return;
            }
            Map<String, Object> map = NestedDataCodec.decodeMap(dataset);
            Collection<Object> values = map.values();
            // Removing through values() drops the matching entry from the map itself. The loop
            // repeats because remove takes one match per call, so an address stored under several
            // keys is fully removed, and the home list is updated on each pass.
            while (values.contains(deviceAddress)) {
                values.remove(deviceAddress);
                HomeFragment.deviceAdapter.removeByAddress(deviceAddress);
            }
            MainActivity.bluetoothService.disconnect();
            // An emptied map is stored as an empty string rather than as an encoded empty map.
            SharedPreferencesHelper.getInstance(getApplicationContext()).putString("device_name", map.size() > 0 ? NestedDataCodec.encodeMap(map) : "");
            // Drops the message saved by refresh, the file list read by DeviceExcelActivity, and
            // the "////" entry for this address.
            SharedPreferencesHelper.getInstance(getApplicationContext()).remove(deviceAddress + "????");
            SharedPreferencesHelper.getInstance(getApplicationContext()).remove("excel_name:" + deviceAddress);
            SharedPreferencesHelper.getInstance(getApplicationContext()).remove(deviceAddress + "////");
            finish();
        }
    };

    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The refresh control stays disabled until resetRefreshState, so taps cannot start
            // overlapping requests.
            progressBar.setActivated(true);
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setClickable(false);
            MainActivity.bluetoothService.connect(deviceAddress);
            // 等待设备连接: the request is written 3 s later, and the main thread stays free
            // for the connection events meanwhile.
            new Handler().postDelayed(() -> {
                boolean sent = MainActivity.bluetoothService.writeData("????");

                if (sent) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is read 2 s after the write; null means nothing arrived.
                            String deviceMessage = MyBroadCastReceiver.getDeviceMessage();
                            if (deviceMessage == null) {
                                Toast.makeText(getApplicationContext(), "请检查设备数据!", Toast.LENGTH_SHORT).show();
                                refreshLayout.setClickable(true);
                                resetRefreshState();
                                return;
                            }
                            // The first 4 and last 4 characters are cut off. A 12-character reply
                            // leaves 4 characters of message, a 9-character reply leaves 1, and a
                            // reply of 8 characters or fewer is rejected.
                            String afterHeader = deviceMessage.length() > 4 ? deviceMessage.substring(4) : "";
                            if (TextUtils.isEmpty(afterHeader) || afterHeader.length() <= 4) {
                                Toast.makeText(getApplicationContext(), "请检查设备数据!", Toast.LENGTH_SHORT).show();
                                refreshLayout.setClickable(true);
                                resetRefreshState();
                                return;
                            }
                            String realMessage = afterHeader.substring(0, afterHeader.length() - 4);
                            // The raw text is stored under the address plus "????", the key
                            // deleteListener removes, and is shown with its spaces removed.
                            SharedPreferencesHelper.getInstance(getApplicationContext()).putString(deviceAddress + "????", realMessage);
                            msgView.setText(realMessage.replace(" ", "").trim());
                            resetRefreshState();
                        }
                    }, 2000);
                } else {
                    // A failed write resets the controls and closes the screen.
                    resetRefreshState();
                    Toast.makeText(getApplicationContext(), "请再试一次..", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, 3000);
        }
    };

    /**
     * Restores the refresh control and progress bar and ends the connection that each refresh
     * opens.
     */
    private void resetRefreshState() {
        refreshLayout.setClickable(true);
        progressBar.setActivated(false);
        progressBar.setVisibility(View.INVISIBLE);
        MainActivity.bluetoothService.disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_msg_activity);
        StatusBarUtils.setStatusBarStyle(this, false, true);

        LinearLayout linearLayout = findViewById(R.id.ll_device_top);
        if (StatusBarUtils.getStatusBarHeight(this) > 90) {
            linearLayout.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        String deviceMsg = intent.getStringExtra("DEVICE_MSG");

        //返回
        backLayout = findViewById(R.id.ll_device_msg_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //刷新
        refreshLayout = findViewById(R.id.ll_refurbish_device);

        nameView = findViewById(R.id.tv_device_name);
        nameView.setText(deviceName);
        macView = findViewById(R.id.tv_device_mac);
        macView.setText(deviceAddress);
        msgView = findViewById(R.id.tv_device_m);
        msgView.setText(deviceMsg);
        progressBar = findViewById(R.id.pb_device_msg);

        //删除
        deleteButton = findViewById(R.id.btn_del_device);
        deleteButton.setOnClickListener(deleteListener);

        // 刷新设备信息
        refreshLayout.setOnClickListener(refreshListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.bluetoothService.disconnect();
    }
}
