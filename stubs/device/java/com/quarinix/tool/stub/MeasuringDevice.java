// Stands in for the hardware: a Bluetooth LE measuring device, driven through Robolectric's
// Bluetooth shadows. It is not rebuilt; it only answers the app's commands as the device does.
package com.quarinix.tool.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Service FFE0, characteristic FFE1 (commands in, replies notified in 20-byte pieces, GBK):
 * "CCCC" is answered with checkReply, "????" with 4 leading characters, the message and "\r\n\\\\",
 * "RRRR" with 4 leading characters, the pages joined by form feeds and "****". Everything the
 * device does happens on its own thread, as a phone's Bluetooth stack calls back off the main
 * thread.
 */
public class MeasuringDevice {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final Charset GBK = Charset.forName("GBK");

    public final BluetoothDevice device;
    public String message;
    public List<String> pages;
    /** What "CCCC" is answered with; a faulty device answers otherwise. */
    public String checkReply = "AAAA";
    /** What "????" is answered with instead of the framed message; a faulty device answers less. */
    public String messageReply;
    /** A faulty device stays silent on "RRRR". */
    public boolean sendsData = true;
    /** Every command the app wrote, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    public MeasuringDevice(String name, String address, String message, String... pages) {
        this.message = message;
        this.pages = Arrays.asList(pages);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Answers every running LE scan once. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Waits until the device has done all it was asked so far. */
    public void awaitIdle() {
        try {
            radio.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called inside connectGatt: the link comes up afterwards, from the device's thread. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // As is common, the characteristic describes itself before its client configuration.
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        description.setValue("measurement".getBytes(GBK));
        characteristic.addDescriptor(description);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(app, gatt));
        Thread caller = Thread.currentThread();
        radio.execute(() -> {
            // As on a phone, the link is reported only after connectGatt has returned to the app.
            while (inConnectGatt(caller)) {
                Thread.yield();
            }
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    private static boolean inConnectGatt(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if ("connectGatt".equals(frame.getMethodName())) {
                return true;
            }
        }
        return false;
    }

    private void answer(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic ch, String command) {
        commands.add(command);
        String reply;
        if ("CCCC".equals(command)) {
            reply = checkReply;
        } else if ("????".equals(command)) {
            reply = messageReply != null ? messageReply : "MSG:" + message + "\r\n\\\\";
        } else if ("RRRR".equals(command) && sendsData) {
            reply = "DAT:" + String.join("\f", pages) + "****";
        } else {
            return;
        }
        byte[] bytes = reply.getBytes(GBK);
        radio.execute(() -> {
            for (int i = 0; i < bytes.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                ch.setValue(piece);
                app.onCharacteristicChanged(gatt, ch, piece);
            }
        });
    }

    /** Passes every callback on to the app's and lets the device see each write. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGatt gatt;

        Link(BluetoothGattCallback app, BluetoothGatt gatt) {
            this.app = app;
            this.gatt = gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            String command = new String(ch.getValue());
            app.onCharacteristicWrite(g, ch, status);
            answer(app, gatt, ch, command);
        }
    }
}
