/*
 * Public fields that cache the views of one send-list row: the address, name and message labels
 * and the message area.
 */
package com.quarinix.tool.bean;

import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * DeviceSendAdapter 行视图的缓存
 */
public class SendViewHolder {
    public TextView tvAddress;
    public TextView tvName;
    public TextView tvMsg;
    public RelativeLayout rlMsg;
}
