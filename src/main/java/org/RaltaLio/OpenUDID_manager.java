/*
 * Keeps one persistent device id in private SharedPreferences. sync writes it once, from
 * ANDROID_ID or a random value, and getOpenUDID reads it back.
 */
package org.RaltaLio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.SecureRandom;

/**
 * 设备的 OpenUDID：首次保存 ANDROID_ID，为空时保存随机的64位十六进制id
 */
public class OpenUDID_manager {
    static final String PREFS_NAME = "openudid_prefs";
    static final String PREF_KEY = "openudid";

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // It writes only when no id is stored, so later calls keep the first id.
        if (preferences.getString(PREF_KEY, null) == null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                // Long.toHexString reads the value as unsigned and drops leading zeros, so the id
                // has 1 to 16 hex digits; -1 gives "ffffffffffffffff".
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            // commit writes synchronously on the calling thread before returning.
            preferences.edit().putString(PREF_KEY, id).commit();
        }
    }

    public static String getOpenUDID(Context context) {
        // Returns null if sync has never run for this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_KEY, null);
    }
}
