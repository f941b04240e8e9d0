/*
 * Shows saved spreadsheet files for a device, each with a share button or, in select mode, a
 * checkbox. saveItem appends an entry to the in-memory items and writes the whole list, encoded,
 * under "excel_name:" plus the address. getView keeps one inflated view per position in viewCache
 * instead of recycling convertView. It rebinds text, visibility, listeners and checked state on
 * every call. Checkbox changes update the item and are passed to the listener given by
 * setListener.
 */
package com.quarinix.tool.device;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.quarinix.tool.R;
import com.quarinix.tool.bean.ExcelItem;
import com.quarinix.tool.bean.ExcelViewHolder;
import com.quarinix.tool.util.FileShare;
import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.NestedDataCodec;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcelAdapter extends BaseAdapter {
    /**
     * Views by position. Entries are never removed, so the cache grows to the highest position
     * shown and survives clear().
     */
    private HashMap<Integer, View> viewCache = new HashMap<>();
    private ArrayList<ExcelItem> items = new ArrayList<>();
    private Activity activity;
    private LayoutInflater inflater;
    private OnSelectionChangedListener listener;

    public ExcelAdapter(Activity activity) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    public void saveItem(String excelName, String excelPath, String excelTime, String address) {
        String dataset = SharedPreferencesHelper.getInstance(activity).getString("excel_name:"+address);

        if (TextUtils.isEmpty(dataset) && dataset.length() > 4) {
            List<Object> storedItems = NestedDataCodec.decodeList(dataset);
            if (storedItems.size() > 0) {
                for (int i=0; i<storedItems.size(); i++) {
                    try {
                        JSONObject itemJson = new JSONObject(storedItems.get(i).toString());
                        String storedName = itemJson.getString("excelName");
                        String storedStamp = storedName.split("\\.")[1];
                        if (!storedStamp.equals(excelName.split("\\.")[1])) {
                            ExcelItem excelItem = new ExcelItem("item:" + address, false, false);
                            excelItem.setExcelName(excelName);
                            excelItem.setExcelPath(excelPath);
                            excelItem.setExcelTime(excelTime);

                            storedItems.add(excelItem);
                            String encodeItems = NestedDataCodec.encodeList(storedItems);
                            SharedPreferencesHelper.getInstance(activity).putString("excel_name:" + address, encodeItems);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // New entry keyed with "item:" plus the address.
            ExcelItem item = new ExcelItem("item:" + address, false, false);
            item.setExcelName(excelName);
            item.setExcelPath(excelPath);
            item.setExcelTime(excelTime);

            // The row is added, but the adapter is not notified here; the caller must refresh the
            // list for it to show.
            items.add(item);

            // Encodes the entire in-memory list, so the stored value is replaced by this adapter's
            // items; after clear(), only items added since then stay stored.
            String encodeItems = NestedDataCodec.encodeList(items);
            SharedPreferencesHelper.getInstance(activity).putString("excel_name:" + address, encodeItems);
        }
    }

    /**
     * Only the in-memory list is emptied; stored data and viewCache are kept.
     */
    public void clear() { items.clear(); }

    /**
     * Returns the live list, not a copy, so changes by the caller alter what the adapter shows.
     */
    public ArrayList<ExcelItem> getItems() { return items; }

    public ExcelItem itemAt(int position) { return items.get(position); }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExcelViewHolder viewHolder;
        View view;
        // convertView is ignored. Each position reuses its own cached view, so one view is never
        // shown at two positions.
        if (viewCache.get(position) == null) {
            view = inflater.inflate(R.layout.device_excel_item, null);
            viewHolder = new ExcelViewHolder();
            viewHolder.tvExcelName = view.findViewById(R.id.tv_excel_name);
            viewHolder.tvExcelTime = view.findViewById(R.id.tv_excel_time);
            viewHolder.ivExcelShare = view.findViewById(R.id.iv_excel_share);
            viewHolder.rlCheck = view.findViewById(R.id.rl_check);
            viewHolder.cbCheck = view.findViewById(R.id.cb_check);
            viewCache.put(position, view);
            view.setTag(viewHolder);
        } else {
            view = viewCache.get(position);
            viewHolder = (ExcelViewHolder) view.getTag();
        }

        ExcelItem item = items.get(position);
        viewHolder.tvExcelName.setText((item.getExcelName() != null && item.getExcelName().length() > 0) ? item.getExcelName() : activity.getString(R.string.unknown_excel));
        viewHolder.tvExcelTime.setText(item.getExcelTime());

        // Select mode swaps the share icon for the checkbox area.
        if (item.isSelectMode()) {
            viewHolder.rlCheck.setVisibility(View.VISIBLE);
            viewHolder.ivExcelShare.setVisibility(View.GONE);
        } else {
            viewHolder.rlCheck.setVisibility(View.GONE);
            viewHolder.ivExcelShare.setVisibility(View.VISIBLE);
        }
        // Listeners are replaced on each bind, so they act on the item now at this position,
        // including when a cached view is reused after the list changes.
        viewHolder.ivExcelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("---share---");
                FileShare.shareFile(activity.getApplicationContext(), item.getExcelPath());
            }
        });

        // Set before setChecked below. If the item's checked state differs from the box,
        // setChecked fires this listener during binding, which calls the selection listener. So
        // setListener must be called before rows with checked items are bound or any box is
        // toggled.
        viewHolder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
                // Called after the item's flag is updated, so the callback sees the new state.
                listener.onSelectionChanged(item);
            }
        });
        viewHolder.cbCheck.setChecked(item.isChecked());

        return view;
    }

    /**
     * Receives an item after its checked flag changes, either from a tap or from binding a row.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(ExcelItem item);
    }

}
