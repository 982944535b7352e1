/*
 * Fires once for a pending order check. After its delay it starts a fresh check for the same order
 * through RequestResultTool, so each poll gets its own handler and request.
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
class OrderCheckRetryHandler extends Handler {
    final OrderCheckRequest parent;
    private final String mOrderId;
    private final RequestResultInterface mInterface;
    private final Activity activity;

    OrderCheckRetryHandler(OrderCheckRequest parent, String mOrderId, RequestResultInterface mInterface,Activity activity) {
        this.parent = parent;
        this.mOrderId=mOrderId;
        this.mInterface=mInterface;
        this.activity=activity;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Checked again because the caller may have stopped during the one-second delay.
        if (parent.getActivityRunnable()) {
            RequestResultTool.handleResult(mOrderId, mInterface, activity);
        }
        // The time is logged even when the check is skipped.
        Log.v("RequestResultTool", System.currentTimeMillis() + "");
    }
}
