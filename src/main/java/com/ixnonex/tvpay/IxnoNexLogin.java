/*
 * Exposes the shared common singleton's current activity; login does nothing.
 */
package com.ixnonex.tvpay;

import android.app.Activity;

public class IxnoNexLogin {

	public Activity getCurrentActivity() {
		return IxnoNexCommon.getInstance().getCurrentActivity();
	}

	public void openLoging() {
		
	}

}
