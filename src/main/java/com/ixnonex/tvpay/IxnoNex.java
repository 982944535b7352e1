/*
 * Entry point that forwards game id, name, environment, channel and activity to
 * IxnoNexCommon.newInit, together with the IxnonexManager singleton.
 */
package com.ixnonex.tvpay;

import android.app.Activity;

import com.ixnonex.third.IxnonexManager;

public class IxnoNex {
    public static void init(int gameId, String name, int env, int channel, Activity activity) {
        IxnoNexCommon.getInstance().newInit(gameId, name, env, channel, activity,
                IxnonexManager.getInstance());
    }
}
