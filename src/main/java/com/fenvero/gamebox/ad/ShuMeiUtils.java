/*
 * Holds one device id string that any class can read or replace.
 */
package com.fenvero.gamebox.ad;

public class ShuMeiUtils {
    // 设备标识，未获取前为空
    public static String sDeviceId = "";
}
