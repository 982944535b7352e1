/*
 * Callback for order checks: success with the third-party order number, or failure.
 */
package com.gs;

/**
 * GS结果处理回调接口，带任意第三方订单号
 */
public interface GSResultWithChanle {
    public void onResult(String third_order_no);

    public void onFailed();

    public boolean getActivityRunnable();
}
