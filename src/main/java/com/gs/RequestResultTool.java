/*
 * Starts single order status checks, each with a new check object and no progress dialog; the
 * retry handlers call back here for every further poll.
 */
package com.gs;

import android.app.Activity;

public class RequestResultTool {

    private static final String TAG = "RequestResultTool";

    public static void handleResult(final String mOrderId, final RequestResultInterface mInterface, final Activity activity) {
        GSRequestTool.startRequest(new OrderCheckRequest(mOrderId, activity, mInterface));
    }

    public static void handleResultWithChanle(final String mOrderId, final GSResultWithChanle mInterface, final Activity activity) {
        GSRequestTool.startRequest(new OrderCheckWithChannelRequest(mOrderId, activity, mInterface));
    }


}
