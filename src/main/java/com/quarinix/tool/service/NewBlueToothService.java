/*
 * Manages one Bluetooth LE connection that sends text commands and collects the peripheral's
 * replies. Callers bind through LocalBinder, call initialize to get the adapter and then connect.
 * The GATT callback starts discovery on connect, and handleServicesDiscovered finds the matching
 * characteristic, enables its notifications and keeps it for writeData and writeDataWithTag. A
 * successful write clears the static receiveBuffer, and handleReceivedData appends each incoming
 * chunk until it recognizes a frame ending in "****", a message ending in two backslashes or a
 * chunk starting with "AAAA"; frames are saved as spreadsheets under the last excelTag, and the
 * other cases are broadcast with the device address.
 */
package com.quarinix.tool.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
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
import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NewBlueToothService extends Service {
    /**
     * Service and characteristic UUIDs are compared as case-insensitive strings;
     * CLIENT_CONFIG_UUID is compared with equals against each descriptor's UUID.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * initialize fills this and the adapter; connect refuses to run until the adapter is set.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect rather than by the callbacks, and nulled when a disconnect or error closes
     * it. Discovery, writeData and writeDataWithTag all go through this field.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Found by handleServicesDiscovered; this one characteristic carries both outgoing commands
     * and incoming notifications. It stays set after a disconnect, which is why the writes also
     * check bluetoothGatt.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Text of the most recent single chunk decoded as GBK, not of the rebuilt frame; each
     * notification overwrites it.
     */
    public static String receivedData = "";
    /**
     * Static and shared by all instances. A successful write or a handled frame or message sets it
     * to null; appendBytes treats null as empty and replaces it with the grown array.
     */
    private static byte[] receiveBuffer = new byte[]{};
    /**
     * Set by writeDataWithTag and passed to the spreadsheet writer when a frame completes. It is
     * null until that method first runs, and a plain writeData keeps the previous tag.
     */
    private String excelTag;

    public class LocalBinder extends Binder {
        /**
         * Returns this instance, so a bound client can call connect, writeData and the other
         * methods directly.
         */
        public NewBlueToothService getService() {
            return NewBlueToothService.this;
        }
    }

    private final IBinder binder = new NewBlueToothService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public static String getReceivedData() {
        return receivedData;
    }


    /**
     * Must succeed before connect can work. The manager is looked up once and reused, while the
     * adapter is fetched again on each call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.i("BleLog", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.i("BleLog", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The chunk is handled first, and receivedData is updated afterwards with this chunk
            // alone.
            handleReceivedData(characteristic, gatt);
            try {
                Logger.log("onCharacteristicChanged数据:" + new String(characteristic.getValue(), "GBK"));
                NewBlueToothService.receivedData = new String(characteristic.getValue(), "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Logger.log("onCharacteristicRead:" + "数据接收:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log("onCharacteristicRead数据成功接收了哦:" + new String(characteristic.getValue()));
                handleReceivedData(characteristic, gatt);
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Logger.log("onCharacteristicRead数据接收失败:" + new String(characteristic.getValue()));
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Logger.log("onCharacteristicWrite中:" + "数据发送了哦");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log("onCharacteristicWrite中:" + "写入成功");
                // Clearing here means the reply to the command just written starts from an empty
                // buffer.
                receiveBuffer = null; //清空缓存
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Logger.log("onCharacteristicWrite中:" + "写入失败");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Logger.log("onCharacteristicWrite中:" + "没权限");
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Logger.log("status=" + status + " newState=" + newState);

            // Any non-success status is treated as a lost connection, whatever newState reports.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastAction("com.quarinix.tool.ACTION_GATT_CONNECTED");
                    Logger.log("Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    Logger.log("Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Once the client is closed and forgotten, writeData and writeDataWithTag
                    // return false until connect runs again.
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                    Log.i("BleLog", "Disconnected from GATT server.");
                    broadcastAction("com.quarinix.tool.ACTION_GATT_DISCONNECTED");
                }
            } else {
                // With a bad status the client is closed whatever newState says, and nothing here
                // tries to reconnect.
                bluetoothGatt.close();
                bluetoothGatt = null;
                Log.w("BleLog", "Disconnected from GATT server close");
                broadcastAction("com.quarinix.tool.ACTION_GATT_DISCONNECTED");
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, a log line is written only if the device has no cached UUIDs,
            // and in either failure case the characteristic is never set up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("BleLog", "onServicesDiscovered received: " + status);
                try {
                    handleServicesDiscovered(gatt, gatt.getServices());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (gatt.getDevice().getUuids() == null) {
                Log.i("BleLog", "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Sends a bare intent with no extras; receivers tell the events apart by the action string.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    //接收到数据之后的处理
    @SuppressLint("SimpleDateFormat")
    private void handleReceivedData(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        // Chunks are joined in receiveBuffer and tested in order: a "****" trailer on the whole
        // buffer, two backslashes at the end of the whole buffer, then "AAAA" at the start of this
        // chunk alone. If none matches, nothing is sent and the bytes wait in the buffer for the
        // next chunk; a null or empty chunk is ignored.
        byte[] chunk = characteristic.getValue();
        if (chunk != null && chunk.length > 0) {
            try {
                // appendBytes writes the grown array into receiveBuffer itself, so its return
                // value is not needed here.
                appendBytes(receiveBuffer, chunk);
                String message;
                if (new String(receiveBuffer, "GBK").endsWith("****")) {
                    message = new String(receiveBuffer, "GBK");
                    // The frame is taken out, so the next one starts from an empty buffer.
                    receiveBuffer = null;
                    // A frame needs at least eight characters: four leading ones plus the trailer.
                    // A shorter one gets a toast, shown on the main thread because this runs on
                    // the Bluetooth callback thread, and the error broadcast.
                    if (TextUtils.isEmpty(message) || message.length() < 8) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                                "请检查数据!", Toast.LENGTH_SHORT).show());
                        Intent intent = new Intent("EXCEL_DATA");
                        intent.putExtra("excel_data", "write_error");
                        sendBroadcast(intent);
                        return;
                    }
                    // Example: for "AB12x\fy****", afterHeader is "x\fy****", body is "x\fy" and
                    // pages is {"x", "y"}. A frame of exactly eight characters leaves an empty
                    // body and one empty page.
                    String afterHeader = message.substring(4);
                    String body = afterHeader.substring(0, afterHeader.length() - 4);
                    //将数据按照换页符来分割,返回的是一个数组
                    String[] pages = body.split("\\\f");
                    // One timestamp feeds both formats, so the file name and the time text agree.
                    final long now = System.currentTimeMillis();
                    SimpleDateFormat fileTimeFormat = new SimpleDateFormat(
                            "yyyyMMddHHmmss");
                    String fileTime = fileTimeFormat.format(now);
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String timeText = formatter.format(now);

                    // Without an advertised name, the stored name is used with colons and spaces
                    // removed. With a name, hyphens and spaces are removed, so "Probe-01 A"
                    // becomes "Probe01A". Both paths also lose slashes through fileNamePart. A
                    // successful save sends no broadcast; only the short-frame case above sends
                    // EXCEL_DATA.
                    if (TextUtils.isEmpty(gatt.getDevice().getName())) {
                        ExcelSheetWriter.writeExcel(
                                getApplicationContext(),
                                fileNamePart(getDeviceNameByAddress(gatt.getDevice().getAddress()))
                                        .replace(":", "").replace(" ", "")
                                        .trim() + "." + fileTime + ".xls", pages,
                                " " + timeText + " ", excelTag, gatt
                                        .getDevice().getAddress());
                    } else {
                        ExcelSheetWriter.writeExcel(
                                getApplicationContext(),
                                fileNamePart(gatt.getDevice().getName()).replace("-", "").replace(" ", "")
                                        .trim() + "." + fileTime + ".xls", pages, " "
                                        + timeText + " ", excelTag, gatt
                                        .getDevice().getAddress());
                    }
                } else if (new String(receiveBuffer, "GBK").endsWith("\\\\")) {
                    message = new String(receiveBuffer, "GBK");
                    receiveBuffer = null;
                    broadcastData("com.quarinix.tool.ACTION_DATA_DEVICE_MSG", message, gatt.getDevice().getAddress());
                } else if (new String(chunk).startsWith("AAAA")) {
                    message = new String(chunk);
                    broadcastData("com.quarinix.tool.ACTION_DATA_CHECKED", message, gatt.getDevice().getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //回调读取的byte的操作(字节数组合并)
    public static byte[] appendBytes(byte[] a, byte[] b) {
        // Builds a new array of a's bytes followed by b's, stores it in receiveBuffer and returns
        // it; a null a counts as empty. Example: 3 bytes plus 2 bytes give a 5-byte buffer.
        if (a == null) {
            a = new byte[0];
        }
        receiveBuffer = new byte[a.length + b.length];
        System.arraycopy(a, 0, receiveBuffer, 0, a.length);
        System.arraycopy(b, 0, receiveBuffer, a.length, b.length);
        return receiveBuffer;
    }

    /**
     * Strips forward slashes and backslashes so the name adds no path segments to the file name;
     * "a/b\c" becomes "abc".
     */
    private static String fileNamePart(String name) {
        return name.replace("/", "").replace("\\", "");
    }


    /**
     * 解码MAC地址获得设备名称
     *
     * @param address
     * @return name
     * @describe 把蓝牙的mac地址解码成蓝牙名称
     */
    public static String getDeviceNameByAddress(String address) {
        // The preference string under "device_name" is decoded into a map of name to address, and
        // the key of the entry whose value equals the address is returned. Every entry is checked,
        // so the name iterated last wins if two share an address; with no match the result is the
        // empty string.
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

    /**
     * 将数据及相关设备信息通过广播发送
     */
    private void broadcastData(final String action, String message, String address) {
        // Receivers read the text under EXTRA_DATA and the device address under DEVICE_MAC.
        final Intent intent = new Intent(action);
        intent.putExtra("com.quarinix.tool.EXTRA_DATA", message);
        intent.putExtra("com.quarinix.tool.DEVICE_MAC", address);
        sendBroadcast(intent);
    }

    /**
     * 写数据发送的方法
     */
    public boolean writeData(String cmd) {
        // Needs both the characteristic from discovery and an open client. The command is sent as
        // bytes in the platform default charset. True means only that writeCharacteristic was
        // called; the outcome arrives later in onCharacteristicWrite.
        if (writeCharacteristic == null || bluetoothGatt == null) {
            Logger.log("-----请检查蓝牙设备信息...----");
            return false;
        } else {
            Logger.log("---mNotifyCharacteristic---:" + writeCharacteristic);
            Logger.log("---mBluetoothGatt---:" + bluetoothGatt);
            writeCharacteristic.setValue(cmd.getBytes());
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
            return true;
        }
    }

    /**
     * Scans the services for SERVICE_UUID and each match for CHARACTERISTIC_UUID. On the first
     * match it writes the notification-enable value to the client configuration descriptor, keeps
     * the characteristic for writes, enables local notification delivery and broadcasts that
     * discovery is done.
     */
    public void handleServicesDiscovered(BluetoothGatt gatt, List<BluetoothGattService> supportedGattServices) throws InterruptedException {

        for (BluetoothGattService bleGattService : supportedGattServices) {
            if ((bleGattService.getUuid().toString()).equalsIgnoreCase(SERVICE_UUID.toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        bleGattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if ((gattCharacteristic.getUuid().toString()).equalsIgnoreCase(CHARACTERISTIC_UUID.toString())) {
                        // Writing the enable value to the client configuration descriptor asks the
                        // peripheral to send notifications. Only that one is written, as the stack
                        // takes one descriptor write at a time. setCharacteristicNotification below
                        // only enables delivery on this side.
                        for (BluetoothGattDescriptor descriptor : gattCharacteristic.getDescriptors()) {
                            if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) continue;
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                        // Stored before the discovery broadcast, so a receiver reacting to that
                        // broadcast finds the characteristic already set.
                        writeCharacteristic = gattCharacteristic;
                        gatt.setCharacteristicNotification(writeCharacteristic, true);
                        broadcastAction("com.quarinix.tool.ACTION_GATT_SERVICES_DISCOVERED");
                        // The break leaves only the characteristic loop; a further service with
                        // the same UUID would still be searched.
                        break;
                    }

                }
            }
        }

    }

    /**
     * 发送指令并记录导出表格所用的标签
     */
    public boolean writeDataWithTag(String cmd, String excelTag) {
        // The tag is stored only when the write is attempted; if the check fails, the previous tag
        // stays.
        if (writeCharacteristic == null || bluetoothGatt == null) {
            Logger.log("-----请检查蓝牙设备信息...----");
            return false;
        } else {
            this.excelTag = excelTag;
            writeCharacteristic.setValue(cmd.getBytes());
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
            return true;
        }
    }

    public void closeGatt() {
        // Once the field is null, further calls return without doing anything.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Each call closes any existing client before creating a new one, so only one connection is
     * tracked. Returns true once connectGatt has been called; whether the link comes up is
     * reported later through onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w("BleLog", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("BleLog", "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // The field is assigned here, and the connected branch of the callback relies on it when
        // starting discovery.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d("BleLog", "Trying to create a new connection.");
        return true;
    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        // Only asks the stack to disconnect; the client is closed and nulled later, when
        // onConnectionStateChange reports the new state.
        if (null == bluetoothAdapter || bluetoothGatt == null) {
            Log.w("BleLog", "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }


}
