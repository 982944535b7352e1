/*
 * Thin wrappers that return the device id and device name from com.ixnonex.utils.Device.
 */
package com.ixnonex.download.util;

import android.content.Context;

import com.ixnonex.utils.Device;

/**
 * 设备标识, 交给 com.ixnonex.utils.Device
 */
public class DeviceId {

    public static String getUniqueKey(Context context) {
        return Device.getDeviceId(context);
    }

    public static String getDeviceName() {
        return Device.getDeviceName();
    }
}
