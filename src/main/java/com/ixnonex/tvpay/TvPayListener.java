package com.ixnonex.tvpay;

public interface TvPayListener {
    public void onSDKInitSuccess();
    public void onSDKInitFailed();
    public void onPayResult(Boolean scArg0, int scArg1,String msg,String tradeNo,String txcInfo);
    public void onBalanceUpdated(int balance);
    public void getIxnonexInfo(final IxnonexAccount scif);
    public void getIxnonexGestureInfo(String str);
    public void getNetErrorMessage(String str);
    public void onLoginSuccess(LoginAccount la);
    public void onLoginFailed();
    public void onExitPay();
    
}
