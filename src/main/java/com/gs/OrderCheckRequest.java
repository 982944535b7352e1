/*
 * Checks one order's status at order/check and drives polling. A status of 0 means pending: a new
 * OrderCheckRetryHandler is scheduled one second later and starts the next check, for as long as
 * the caller's getActivityRunnable stays true. Status 1 calls onResult; status 2 or any other
 * value calls onFailed. Each of these final outcomes, and a failed request, ends with finishPay.
 */
package com.gs;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单 检查处理请求接口类
 *
 */
class OrderCheckRequest implements GSRequestInterface {
    private final String mOrderId;
    private final Activity activity;
    private final RequestResultInterface mInterface;

    OrderCheckRequest(String mOrderId, Activity activity, RequestResultInterface mInterface) {
        this.mOrderId = mOrderId;
        this.activity = activity;
        this.mInterface = mInterface;
    }

    @Override
    public void onRequestFinish(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        try {
            // Stays empty while pending, so no toast is shown during polling.
            String toastString = "";
            int status = jsonObject.getInt("status");
            if (status == 0) {
                // A fresh handler per poll; it carries this request so it can re-check the caller
                // before the next check.
                Handler handler = new OrderCheckRetryHandler(this, mOrderId, mInterface, activity);
                // If the caller is no longer runnable, polling stops with no callback and no
                // finishPay.
                if (getActivityRunnable()) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            } else if (status == 1) {
                toastString = "订单支付成功";
                mInterface.onResult();
                IxnoNexCommon.getInstance().finishPay();
            } else if (status == 2) {
                toastString = "订单支付失败";
                mInterface.onFailed();
                IxnoNexCommon.getInstance().finishPay();
            } else {
                toastString = "订单状态未知";
                mInterface.onFailed();
                IxnoNexCommon.getInstance().finishPay();
            }
            // A toast appears only for a final status on a gold product.
            if (!toastString.equals("") && IxnoNexCommon.getInstance().getProductIsGold(IxnoNexCommon.getInstance().getProductName())) {
                Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed reply, including a missing or non-int status, counts as a failed
            // payment.
            e.printStackTrace();
            mInterface.onFailed();
            IxnoNexCommon.getInstance().finishPay();
        }
    }

    @Override
    public void onRequestFailed(String result) {
        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        mInterface.onFailed();
        IxnoNexCommon.getInstance().finishPay();
    }

    @Override
    public String onRequestStart() {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("order_no", mOrderId);
        return NetWorkUrlTool.initUrl(activity, "order/check?", hashMap);
    }

    @Override
    public boolean getActivityRunnable() {
        // A null callback reads as not runnable, which stops polling.
        return mInterface != null && mInterface.getActivityRunnable();
    }
}
