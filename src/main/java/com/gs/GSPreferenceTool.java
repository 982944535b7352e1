/*
 * Reads string values from the app-private shared preferences file "gs_pay_sdk" and returns the
 * given default when a key is absent.
 */
package com.gs;

import android.content.Context;

public class GSPreferenceTool {
    private static final String NAME = "gs_pay_sdk";

    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def);
    }
}
