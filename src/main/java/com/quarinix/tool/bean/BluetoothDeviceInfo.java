/*
 * Plain holder for one saved device row: a name, an address and a message string, each read and
 * written through its own getter and setter with no checks or defaults.
 */
package com.quarinix.tool.bean;

/**
 * 已保存设备的一行:名称、MAC地址和设备信息
 */
public class BluetoothDeviceInfo {
    private String name;
    private String address;
    private String msg;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }
}
