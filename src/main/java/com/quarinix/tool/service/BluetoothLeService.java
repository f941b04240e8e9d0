/*
 * Receives data from a Bluetooth LE peripheral through one notifying characteristic, rebuilds
 * frames from the chunks and saves each complete frame as a spreadsheet. The GATT callback passes
 * every connection change to the service. The service records the client, starts service discovery
 * on connect and closes the client on disconnect or error. handleServicesDiscovered then picks the
 * matching characteristic and turns on notifications. Each notified or read chunk goes to
 * handleCharacteristicData, which grows the shared static receiveBuffer through appendBytes until
 * its text ends with the four-asterisk trailer; results and connection changes leave the service
 * only as broadcast intents.
 */
package com.quarinix.tool.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quarinix.tool.MyApplication;
import com.quarinix.tool.export.ExcelSheetWriter;
import com.quarinix.tool.ui.view.DeviceScanActivity;
import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();


    /**
     * Client for the current connection. Every connection state callback sets it, and it is
     * cleared when that connection is closed here, so closeGatt reaches only the client last
     * reported.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Both UUIDs are compared as case-insensitive strings in handleServicesDiscovered; a
     * characteristic is used only when it has CHARACTERISTIC_UUID and sits in a service with
     * SERVICE_UUID.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the characteristic handleServicesDiscovered found last; with several devices this is
     * the one discovered most recently.
     */
    public BluetoothGattCharacteristic gattCharacteristic;

    /**
     * Static, so every instance and connection shares it. appendBytes replaces it with a longer
     * array for each chunk, and a successful write or a complete frame sets it to null, which
     * appendBytes treats as empty.
     */
    private static byte[] receiveBuffer = new byte[]{};


    /**
     * Handed to every binding client by onBind; the class declares no members of its own.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * These callbacks run on the Bluetooth stack's thread, not the main thread, which is why
     * toasts further down are posted through a main-looper Handler.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications and successful reads share one path, so chunks from both are joined in
            // the same buffer.
            handleCharacteristicData("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic, gatt);
            try {
                Log.e(TAG, "onCharacteristicChanged数据:" + new String(characteristic.getValue(), "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is only logged, and statuses other than success and failure are
            // ignored without a log.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicData("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic, gatt);
                Logger.log("onCharacteristicRead数据成功接收了哦:" + new String(characteristic.getValue()));
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Logger.log("onCharacteristicRead数据接收失败:" + new String(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.e("onCharacteristicWrite中", "数据发送了哦");
            Log.e("onCharacteristicWrite中", gatt.getDevice().getAddress());
            Log.e("onCharacteristicWrite中", "---------------" + new String(characteristic.getValue()));
            // Statuses other than these three fall through with only the lines logged above.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("onCharacteristicWrite中", "写入成功");
                // Resetting here means the reply to the command just written starts from an empty
                // buffer.
                receiveBuffer = null; //清空缓存
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Log.e("onCharacteristicWrite中", "写入失败");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Log.e("onCharacteristicWrite中", "没权限");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.e(TAG, "status=" + status + " newState=" + newState);
            // The callback is the only place the connection's client is handed to this service.
            bluetoothGatt = gatt;
            // Any non-success status is treated as a lost connection, whatever newState reports.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                    Log.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    Log.e(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Setting the field to null after close turns later closeGatt calls into
                    // no-ops.
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                    Log.i(TAG, "Disconnected from GATT server.");
                    broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                }
            } else {
                bluetoothGatt.close();
                bluetoothGatt = null;
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                // Only this error path calls DeviceScanActivity.showNoDevice; a clean disconnect
                // with GATT_SUCCESS does not.
                DeviceScanActivity.showNoDevice();
                Log.w(TAG, "Disconnected from GATT server close");

            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e(TAG, "onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.e(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, a log line is written only if the device has no cached UUIDs;
            // in either failure case notifications are never enabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                handleServicesDiscovered(gatt, gatt.getServices());
            } else if (gatt.getDevice().getUuids() == null) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

        }
    };

    /**
     * Sends a bare intent with no extras, so receivers tell the events apart by the action string
     * alone.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Appends the chunk to the shared buffer and chooses what to broadcast from the result. If the
     * whole buffer ends with "****", the frame is saved and broadcast with its body. If the chunk
     * ends with two backslashes or starts with "AAAA", the buffer so far is broadcast but kept.
     * Otherwise the text "null" is broadcast. A null or empty chunk is ignored.
     */
    @SuppressLint("SimpleDateFormat")
    private void handleCharacteristicData(final String action,
                                          final BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {


        final byte[] chunk = characteristic.getValue();
        if (chunk != null && chunk.length > 0) {
            try {
                // appendBytes writes the grown array into receiveBuffer itself, so its return
                // value is not needed here.
                appendBytes(receiveBuffer, chunk);
                // The trailer test looks at the whole buffer, so a "****" split across two chunks
                // still completes a frame.
                if (new String(receiveBuffer, "GBK").endsWith("****")) {

                    String data = new String(receiveBuffer, "GBK");
                    // The frame is taken out, so the next one starts from an empty buffer.
                    receiveBuffer = null;

                    // A frame needs at least eight characters: four leading ones and the "****"
                    // trailer. A shorter one is dropped with a toast, shown on the main thread
                    // because this runs on the Bluetooth callback thread.
                    if (TextUtils.isEmpty(data) || data.length() < 8) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                                "请检查数据!", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // Example: for "AB12x\fy****", afterHeader is "x\fy****", body is "x\fy" and
                    // pages is {"x", "y"}. A frame of exactly eight characters gives an empty
                    // body, and pages then holds one empty string.
                    String afterHeader = data.substring(4);
                    String body = afterHeader.substring(0, afterHeader.length() - 4);
                    // The pattern is a backslash before a form-feed character, which regex reads
                    // as the form feed itself, so each form feed starts a new page.
                    String[] pages = body.split("\\\f");
                    // One timestamp feeds both formats, so the file name and the time text passed
                    // to the writer agree.
                    final long now = System.currentTimeMillis();
                    SimpleDateFormat fileTimeFormat = new SimpleDateFormat(
                            "yyyyMMddHHmmss");
                    String fileTime = fileTimeFormat.format(now);
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String timeText = formatter.format(now);
                    Intent intent = new Intent(action);
                    intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", body);
                    intent.putExtra("", gatt.getDevice().getAddress());
                    // A device with no advertised name is named from the mapping stored under
                    // "device_name". If that mapping has no entry, the base name is empty and the
                    // file name begins with the dot.
                    if (TextUtils.isEmpty(gatt.getDevice().getName())) {
                        //写excel并保存
                        ExcelSheetWriter.writeExcel(getApplicationContext(), fileNamePart(getDeviceNameByAddress(gatt.getDevice().getAddress())).replace("-", "").replace(" ", "").trim() + "." + fileTime + ".xls", pages, " " + timeText + " ", "gps", gatt.getDevice().getAddress());
                    } else {
                        // Slashes, backslashes, hyphens and spaces are removed from the name, so
                        // "Probe-01 A" becomes "Probe01A". The name is followed by ".", the
                        // yyyyMMddHHmmss time and ".xls".
                        ExcelSheetWriter.writeExcel(getApplicationContext(), fileNamePart(gatt.getDevice().getName()).replace("-", "").replace(" ", "").trim() + "." + fileTime + ".xls", pages, " " + timeText + " ", "gps", gatt.getDevice().getAddress());
                    }
                    // The broadcast is sent only after writeExcel returns; an exception from the
                    // writer is caught below and skips it.
                    sendBroadcast(intent);
                } else if (new String(chunk).endsWith("\\\\") || new String(chunk).startsWith("AAAA")) {
                    Intent intent = new Intent(action);
                    intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(receiveBuffer, "GBK"));
                    intent.putExtra("", gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                } else {
                    // A chunk that neither completes a frame nor matches the markers above still
                    // produces a broadcast, with the text "null" as data, while its bytes stay in
                    // the buffer.
                    Intent intent = new Intent(action);
                    intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", "null");
                    intent.putExtra("", gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds a new array of a's bytes followed by b's, stores it in receiveBuffer and returns it;
     * a null a counts as empty. Example: a of 3 bytes and b of 2 bytes give a 5-byte buffer. The
     * shared buffer is replaced whichever array is passed as a.
     */
    public static byte[] appendBytes(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        receiveBuffer = new byte[a.length + b.length];
        System.arraycopy(a, 0, receiveBuffer, 0, a.length);
        System.arraycopy(b, 0, receiveBuffer, a.length, b.length);
        return receiveBuffer;
    }

    /**
     * Strips forward slashes and backslashes so the device name adds no path segments to the file
     * name; "a/b\c" becomes "abc".
     */
    private static String fileNamePart(String name) {
        return name.replace("/", "").replace("\\", "");
    }

    private final IBinder binder = new BluetoothLeService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Closing here ends the tracked connection once the service is unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly. In this particular example,
        // close() is
        // invoked when the UI is disconnected from the Service.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Keyed by device address. Each value is a one-entry map from that device's client to its
     * matching characteristic, and it is replaced whenever the same address is discovered again.
     */
    private Map<String, Map<BluetoothGatt, BluetoothGattCharacteristic>> deviceCharacteristics = new HashMap<>();

    /**
     * close gatt
     */
    public void closeGatt() {
        // Once the field is null, further calls return without doing anything.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Scans the discovered services for SERVICE_UUID and, inside each match, for
     * CHARACTERISTIC_UUID. The first matching characteristic is recorded in the field and in
     * deviceCharacteristics, notification delivery is turned on and the discovery broadcast is
     * sent.
     */
    public void handleServicesDiscovered(BluetoothGatt gatt, List<BluetoothGattService> supportedGattServices) {
        for (BluetoothGattService bleGattService : supportedGattServices) {
            if ((bleGattService.getUuid().toString()).equalsIgnoreCase(SERVICE_UUID.toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        bleGattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if ((gattCharacteristic.getUuid().toString()).equalsIgnoreCase(CHARACTERISTIC_UUID.toString())) {
                        // The loop variable shadows the field, hence the qualified
                        // BluetoothLeService.this.
                        BluetoothLeService.this.gattCharacteristic = gattCharacteristic;
                        Log.e(TAG, "------gattCharacteristic------:" + BluetoothLeService.this.gattCharacteristic);
                        Map<BluetoothGatt, BluetoothGattCharacteristic> map = new HashMap<BluetoothGatt, BluetoothGattCharacteristic>();
                        map.put(gatt, gattCharacteristic);
                        deviceCharacteristics.put(gatt.getDevice().getAddress(), map);
                        Logger.log("----map.size()----:" + deviceCharacteristics.size());
                        // Turns on local delivery of this characteristic's notifications to
                        // onCharacteristicChanged.
                        gatt.setCharacteristicNotification(gattCharacteristic, true);
                        broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                        // The break leaves only the characteristic loop; a further service with
                        // the same UUID would still be searched.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 解码MAC地址获得设备名称
     *
     * @param address 把蓝牙的mac地址解码成蓝牙名称
     */
    public static String getDeviceNameByAddress(String address) {
        // The preference string under "device_name" is decoded into a map of name to address, and
        // the key of the entry whose value equals the address is returned. Every entry is checked,
        // so if two names share one address the name iterated last wins; with no match the result
        // is the empty string.
        String addressName = "";
        SharedPreferencesHelper mSpHelper = SharedPreferencesHelper.getInstance(MyApplication.getAppContext());
        Map<?, ?> deviceMap = NestedDataCodec.decodeMap(mSpHelper.getString("device_name"));
        for (Map.Entry<?, ?> entry : deviceMap.entrySet()) {
            if (entry.getValue().equals(address)) {
                addressName = (String) entry.getKey();
            }
        }

        return addressName;
    }

}
