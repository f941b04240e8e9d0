/*
 * Lists scanned Bluetooth devices in a ListView and records each new device in SharedPreferences.
 * addDevice appends the device and its message to two index-parallel lists. It merges the device's
 * normalized name and address into an encoded map stored under "device_name", and writes the
 * message and name under keys built from the address. getView reads both lists at the same
 * position, so they must grow and shrink together, as addDevice and clear do.
 */
package com.quarinix.tool.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarinix.tool.R;
import com.quarinix.tool.bean.DeviceViewHolder;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Scan-list adapter. Each device is listed once, with the message it gave when it was added.
 */
public class DeviceAdapter extends BaseAdapter {
    /**
     * Rows in display order; index i lines up with index i of msgs.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * Name-to-address pairs built up in this instance, used only while no map is stored yet;
     * clear() does not empty it.
     */
    private Map<String, String> nameAddressMap = new HashMap<>();
    private String lastMsg;
    private ArrayList<String> msgs = new ArrayList<>();

    private LayoutInflater inflater;

    private Activity activity;

    public DeviceAdapter(Activity activity) {
        super();
        devices = new ArrayList<>();
        inflater = activity.getLayoutInflater();
        this.activity = activity;
    }

    /**
     * A device already in the list, by BluetoothDevice.equals, is ignored: it gets no row, no
     * message and no preference write. Names are normalized by removing "-" and spaces and
     * trimming, e.g. "AB-12 X" becomes "AB12X".
     */
    public void addDevice(BluetoothDevice device, String msg) {
        if(!devices.contains(device)) {
            devices.add(device);
            msgs.add(msg);
            lastMsg = msg;

            String deviceStr = SharedPreferencesHelper.getInstance(activity).getString("device_name");
            if (!TextUtils.isEmpty(deviceStr)) {
                Map<String, Object> deviceMap = NestedDataCodec.decodeMap(deviceStr);
                Set<Map.Entry<String, Object>> entries = deviceMap.entrySet();
                boolean isContain = false;
                // isContain becomes true at the first stored entry whose name differs from the
                // normalized name and whose address also differs; an entry matching just one of
                // them does not set it. Example: with stored {"B1":"33"}, device "B 1" at "22"
                // matches by name and is not added, while with stored {"A":"11"} it is added as
                // "B1".
                for (Map.Entry<String, Object> entry : entries) {
                    String name = entry.getKey();
                    // Every stored value must be a String, or this cast throws ClassCastException.
                    String address = (String)entry.getValue();

                    if(!device.getName().replace("-","").replace(" ", "").
                            trim().equals(name) && !device.getAddress().equals(address)) {
                        isContain = true;
                        break;
                    }
                }
                if (isContain) {
                    deviceMap.put(device.getName().replace("-","").replace(" ", "").trim(), device.getAddress());
                }

                // The map is written back even when nothing was put.
                String encodeDevice = NestedDataCodec.encodeMap(deviceMap);
                SharedPreferencesHelper.getInstance(activity).putString("device_name", encodeDevice);
            } else {
                // No map stored yet, so the in-memory field is encoded, carrying any devices added
                // earlier through this branch.
                String name = device.getName().replace("-","").replace(" ", "").trim();
                nameAddressMap.put(name, device.getAddress());
                String encodeDevice = NestedDataCodec.encodeMap(nameAddressMap);

                SharedPreferencesHelper.getInstance(activity).putString("device_name", encodeDevice);
            }

            // Keys are the address plus fixed suffixes, one for the message and one for the
            // normalized name.
            SharedPreferencesHelper.getInstance(activity).putString(device.getAddress()+"????", lastMsg);
            SharedPreferencesHelper.getInstance(activity).putString(device.getAddress()+"////",
                    device.getName().replace("-","").replace(" ", "").trim());
        }
    }

    public void clear() {
        devices.clear();
        msgs.clear();
    }

    @Override
    public int getCount() { return devices.size(); }

    @Override
    public Object getItem(int position) { return devices.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DeviceViewHolder deviceViewHolder;
        // A new row is inflated and its views kept in the tag; a recycled row reuses them.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_device, null);
            deviceViewHolder = new DeviceViewHolder();
            deviceViewHolder.tvDeviceAddress = view.findViewById(R.id.device_address);
            deviceViewHolder.tvDeviceName = view.findViewById(R.id.device_name);
            deviceViewHolder.tvDeviceMsg = view.findViewById(R.id.device_address_msg);
            view.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) view.getTag();
        }

        BluetoothDevice device = devices.get(i);
        String deviceName = device.getName();
        // A null or empty name shows the unknown_device string.
        if (deviceName != null && deviceName.length() > 0) {
            deviceViewHolder.tvDeviceName.setText(deviceName);
        } else {
            deviceViewHolder.tvDeviceName.setText(R.string.unknown_device);
        }

        deviceViewHolder.tvDeviceAddress.setText(device.getAddress());

        // Each row shows its own device's message, with "\r\n" removed and trimmed.
        String msg = msgs.get(i);
        // A message that is null or blank after stripping, e.g. "\r\n  ", shows unknown_msg
        // instead.
        deviceViewHolder.tvDeviceMsg.setText(
                (msg != null && msg.replace("\r\n","").trim().length() >0) ?
                        msg.replace("\r\n","").trim() : activity.getString(R.string.unknown_msg));

        return view;
    }
}
