/*
 * Callbacks through which a caller learns of SDK init results, payment results with trade number,
 * balance changes, account and gesture info, network errors, login results and leaving payment.
 */
package com.ixnonex.tvpay;

public interface TvPayListener {
    public void onSDKInitSuccess();
    public void onSDKInitFailed();
    public void onPayResult(Boolean scArg0, int scArg1,String msg,String tradeNo,String txcInfo);
    public void onBalanceUpdated(int balance);
    public void getIxnonexInfo(final IxnonexAccount account);
    public void getIxnonexGestureInfo(String gestureId);
    public void getNetErrorMessage(String msg);
    public void onLoginSuccess(LoginAccount account);
    public void onLoginFailed();
    public void onExitPay();
    
}
