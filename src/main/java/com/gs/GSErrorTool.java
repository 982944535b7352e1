/*
 * Reports an error string by logging it at error level; the context is not used.
 */
package com.gs;

import android.content.Context;
import android.util.Log;

public class GSErrorTool {
    public static void sendError(String error, Context context) {
        Log.e("GSErrorTool", error);
    }
}
