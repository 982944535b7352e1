/*
 * Result screen that hands the intent's order_no to RequestResultTool and closes itself on either
 * outcome. Its alive flag lets the tool see whether the screen has been destroyed.
 */
package com.gs;

import android.os.Bundle;

import com.ixnonex.youjoylib.R;

/**
 * 第三方支付结果页：跟踪订单直到有最终结果
 */
public class HandlerResultThirdActivity extends GSActivity implements RequestResultInterface {
    /**
     * True from onCreate until onDestroy; exposed through getActivityRunnable.
     */
    private boolean mAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allpay_third_result);
        mAlive = true;
        // getStringExtra returns null when the launching intent has no order_no.
        RequestResultTool.handleResult(getIntent().getStringExtra("order_no"), this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, getActivityRunnable reports false.
        mAlive = false;
    }

    @Override
    public void onResult() {
        finish();
    }

    @Override
    public void onFailed() {
        finish();
    }

    @Override
    public boolean getActivityRunnable() {
        return mAlive;
    }
}
