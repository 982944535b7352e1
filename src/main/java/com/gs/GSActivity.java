/*
 * Base activity that creates one ProgressDialog bound to itself in onCreate, so subclasses can
 * show a waiting dialog during requests.
 */
package com.gs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * SDK界面的基类，持有请求时的等待框
 */
public class GSActivity extends Activity {
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(this);
    }

    /**
     * Returns null if called before onCreate.
     */
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
