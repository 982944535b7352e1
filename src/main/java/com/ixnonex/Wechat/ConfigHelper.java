/*
 * Reads this application's PAY_CHANNEL meta-data value from its manifest.
 */
package com.ixnonex.Wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ConfigHelper {
    /**
     * 读取 AndroidManifest 中 application 的 meta-data PAY_CHANNEL
     */
    public static String getPayChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns any value type into text, and a missing key gives the string
            // "null". Real null comes only when there is no meta-data bundle or the package lookup
            // fails.
            return info.metaData == null ? null : String.valueOf(info.metaData.get("PAY_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
