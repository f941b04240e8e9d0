/*
 * Lists Bluetooth devices with their messages and opens a detail screen when a row's message is
 * tapped. addDevice reads the encoded name-to-address map stored under "device_name", and only an
 * address not yet in that map gets a row (through addItem) and is recorded there. Rows are
 * rendered from items, while devices is kept alongside for removeByAddress. Because the stored map
 * outlives clear(), a recorded address is not listed again by later calls. The message and name
 * for the address are written to preferences on every call, whether or not a row is added.
 */
package com.quarinix.tool.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarinix.tool.R;
import com.quarinix.tool.bean.BluetoothDeviceInfo;
import com.quarinix.tool.bean.SendViewHolder;
import com.quarinix.tool.ui.view.DeviceMsgActivity;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceSendAdapter extends BaseAdapter {
    /**
     * Devices that got a row; getView does not read it, it renders items.
     */
    private ArrayList<BluetoothDevice> devices;
    private Map<String, String> nameAddressMap = new HashMap<>();
    /**
     * Message from the latest addDevice call.
     */
    private String message;

    private Activity activity;

    /**
     * Row data read by getView; it is public, so changes made from outside show once the adapter
     * is refreshed.
     */
    public ArrayList<BluetoothDeviceInfo> items;

    private LayoutInflater inflater;




    public DeviceSendAdapter(Activity activity) {
        super();
        devices = new ArrayList<>();
        items = new ArrayList<>();

        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    public void addDevice(BluetoothDevice device, String msg) {
        message = msg;

        String deviceStr = SharedPreferencesHelper.getInstance(activity).getString("device_name");
        // With no map stored yet, the device is listed without a duplicate check and the map is
        // built from the in-memory field.
        if (TextUtils.isEmpty(deviceStr)) {
            String name = device.getName().replace("-","").replace(" ", "").trim();
            devices.add(device);
            addItem(name, device.getAddress(), msg);
            nameAddressMap.put(name, device.getAddress());

            String encodeMap = NestedDataCodec.encodeMap(nameAddressMap);
            SharedPreferencesHelper.getInstance(activity).putString("device_name", encodeMap);
        } else {
            // 解码
            Map<String, Object> deviceMap = NestedDataCodec.decodeMap(deviceStr);

            // Only an address that is not already a value in the stored map is listed, so a device
            // stored by an earlier call or session is skipped.
            if (!deviceMap.containsValue(device.getAddress())) {
                String name = device.getName().replace("-", "").replace(" ", "").trim();
                devices.add(device);
                addItem(name, device.getAddress(), msg);
                deviceMap.put(name, device.getAddress());
            }

            // Written back even when unchanged.
            String encodeMap = NestedDataCodec.encodeMap(deviceMap);
            SharedPreferencesHelper.getInstance(activity).putString("device_name", encodeMap);
        }

        // Runs on every call, so a skipped device still has its message and normalized name
        // refreshed under its address-based keys.
        SharedPreferencesHelper.getInstance(activity).putString(device.getAddress() + "????", message);
        SharedPreferencesHelper.getInstance(activity).putString(device.getAddress() + "////",device.getName().replace("-", "").
                        replace(" ", "").trim());

    }

    /**
     * Appends one row without touching devices or preferences; no list refresh is triggered here.
     */
    public void addItem(String name, String address, String msg) {
        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
        info.setName(name);
        info.setAddress(address);
        info.setMsg(msg);

        items.add(info);
    }

    /**
     * Preferences are left as they are, so the cleared addresses stay in the stored map.
     */
    public void clear() {
        items.clear();
        devices.clear();
    }

    /**
     * Removes the first device and the first row with this address, each found by its own search,
     * so the two lists need not be aligned. address must be non-null, since equals is called on
     * it. Stored data is not changed.
     */
    public void removeByAddress(String address) {
        if (devices.size() > 0) {
            for (int i=0; i<devices.size(); i++) {
                BluetoothDevice device = devices.get(i);
                if (address.equals(device.getAddress())) {
                    devices.remove(device);
                    break;
                }
            }
        }

        if (items.size() > 0) {
            for (int j=0; j<items.size(); j++) {
                BluetoothDeviceInfo info = items.get(j);
                if (address.equals(info.getAddress())) {
                    items.remove(info);
                    break;
                }
            }
        }
    }

    public BluetoothDeviceInfo itemAt(int position) { return items.get(position); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SendViewHolder sendViewHolder;
        // A new row is inflated and its views kept in the tag; a recycled row reuses them.
        if (view == null) {
            view = inflater.inflate(R.layout.device_send_item, null);
            sendViewHolder = new SendViewHolder();
            sendViewHolder.tvAddress = view.findViewById(R.id.device_send_address);
            sendViewHolder.tvName = view.findViewById(R.id.device_send_name);
            sendViewHolder.tvMsg = view.findViewById(R.id.device_send_address_msg);
            sendViewHolder.rlMsg = view.findViewById(R.id.rl_device_send_msg);
            view.setTag(sendViewHolder);
        } else {
            sendViewHolder = (SendViewHolder) view.getTag();
        }

        BluetoothDeviceInfo info = items.get(i);

        if (info.getName() != null && info.getName().length() > 0) {
            sendViewHolder.tvName.setText(info.getName());
        } else {
            sendViewHolder.tvName.setText(R.string.unknown_device);
        }
        sendViewHolder.tvAddress.setText(info.getAddress());
        // The empty check runs before stripping, so a message of only "\r\n" shows as blank text
        // rather than unknown_msg.
        sendViewHolder.tvMsg.setText((info.getMsg() != null && info.getMsg().length() > 0) ? info.getMsg().replace("\r\n","").trim() : activity.getString(R.string.unknown_msg));

        // A new listener is set on each bind, so a recycled row opens the item now at this
        // position and not the one it showed before.
        sendViewHolder.rlMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(), DeviceMsgActivity.class);
                intent.putExtra("DEVICE_NAME", info.getName());
                intent.putExtra("DEVICE_ADDRESS", info.getAddress());
                // Spaces are removed from the message that is passed on, e.g. "12 34 56" becomes
                // "123456".
                intent.putExtra("DEVICE_MSG", info.getMsg().replace(" ", "").trim());
                activity.startActivity(intent);
            }
        });

        return view;
    }
}
