/*
 * Base for the pay screens. It registers each activity with IxnoNexCommon and defers subclass
 * setup to an empty onInit hook.
 */
package com.ixnonex.youjoypay;

import android.os.Bundle;

import com.gs.GSActivity;
import com.ixnonex.tvpay.IxnoNexCommon;

/**
 * 支付界面的基类：onCreate 完成后调用一次 onInit()，并登记到 IxnoNexCommon 以便按类名关闭
 */
public class GSYJActivity extends GSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IxnoNexCommon.getInstance().addActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the whole onCreate chain, so an onInit override can find the
        // views that its onCreate inflated.
        onInit();
    }

    public void onInit() {
    }
}
