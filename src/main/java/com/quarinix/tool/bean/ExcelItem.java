/*
 * Describes one exported .xls file (name, path, time) together with two list flags, checked and
 * select mode, kept per row. toString turns only the three file fields into JSON text. The key and
 * both flags are never part of that text, so they do not survive being stored and read back.
 */
package com.quarinix.tool.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个导出的表格文件,以及它在列表里的选择状态
 */
public class ExcelItem {
    // "item:" + 设备地址
    private String key;
    private String excelName;
    private String excelPath;
    private String excelTime;
    private boolean checked;
    private boolean selectMode;

    /**
     * Only the key and the two flags are set here; name, path and time start null until their
     * setters are called.
     */
    public ExcelItem(String key, boolean checked, boolean selectMode) {
        this.key = key;
        this.checked = checked;
        this.selectMode = selectMode;
    }

    public String getExcelName() { return excelName; }

    public void setExcelName(String excelName) { this.excelName = excelName; }

    public String getExcelPath() { return excelPath; }

    public void setExcelPath(String excelPath) { this.excelPath = excelPath; }

    public String getExcelTime() { return excelTime; }

    public void setExcelTime(String excelTime) { this.excelTime = excelTime; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean isSelectMode() { return selectMode; }

    public void setSelectMode(boolean selectMode) { this.selectMode = selectMode; }

    /**
     * The stored form: NestedDataCodec.encodeList writes items by toString, and
     * DeviceExcelActivity.onStart reads the three keys back with new JSONObject(...). A null field
     * is left out of the object.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("excelName", excelName);
            json.put("excelPath", excelPath);
            json.put("excelTime", excelTime);
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding whatever was put before the
            // failure.
            e.printStackTrace();
        }
        return json.toString();
    }
}
