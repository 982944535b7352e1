/*
 * Runs one delayed retry of a pending channel order check, starting a fresh
 * OrderCheckWithChannelRequest for the same order through RequestResultTool.
 */
package com.gs;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * orderCheck Reqeust 的重试处理
 *
 */
class OrderCheckWithChannelRetryHandler extends Handler {
    final OrderCheckWithChannelRequest parent;
    private final String mOrderId;
    private final GSResultWithChanle mInterface;
    private final Activity activity;

    OrderCheckWithChannelRetryHandler(OrderCheckWithChannelRequest parent, String mOrderId, GSResultWithChanle mInterface, Activity activity) {
        this.parent = parent;
        this.mOrderId = mOrderId;
        this.mInterface = mInterface;
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Re-checked so polling stops if the caller stopped during the one-second delay.
        if (parent.getActivityRunnable()) {
            RequestResultTool.handleResultWithChanle(mOrderId, mInterface, activity);
        }
        // Logs the time whether or not a check was started.
        Log.v("RequestResultTool", System.currentTimeMillis() + "");
    }
}
