/*
 * Public fields that cache the views of one exported-file row: the name and time labels, a share
 * icon, and the check area with its box.
 */
package com.quarinix.tool.bean;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * ExcelAdapter 行视图的缓存
 */
public class ExcelViewHolder {
    public TextView tvExcelName;
    public TextView tvExcelTime;
    public ImageView ivExcelShare;
    public RelativeLayout rlCheck;
    public CheckBox cbCheck;
}
