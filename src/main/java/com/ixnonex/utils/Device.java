/*
 * Static helpers that return the stored OpenUDID and the device model.
 */
package com.ixnonex.utils;

import android.content.Context;
import android.os.Build;

import org.RaltaLio.OpenUDID_manager;

public class Device {
    public static String getDeviceId(Context context) {
        // sync runs first so that a first call does not read a missing id as null.
        OpenUDID_manager.sync(context);
        return OpenUDID_manager.getOpenUDID(context);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
