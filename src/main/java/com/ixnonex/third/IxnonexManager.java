/*
 * Plugs this payment provider into the GSThirdManager framework under the name ixnonex, with a
 * single shared instance created on first use. startPay opens the gateway selection screen from
 * the framework's current activity, and pay does nothing.
 */
package com.ixnonex.third;

import android.content.Context;
import android.content.Intent;

import com.gs.GSThirdManager;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.youjoypay.MoreNewSelectGatewayActivity;

public class IxnonexManager extends GSThirdManager {

	private static IxnonexManager manager = null;

	public static IxnonexManager getInstance() {
		if (manager == null) {
			manager = new IxnonexManager();
		}

		return manager;
	}

	public void init(Context context) {
		super.init(context);
		IxnoNexCommon.getInstance().getSoundTool();
	}

	@Override
	public void startPay() {
		Intent intent = new Intent(getCurActivity(),
				MoreNewSelectGatewayActivity.class);
		getCurActivity().startActivity(intent);
	}

	@Override
	public String getName() {
		return "ixnonex";
	}

	@Override
	protected void pay() {
	}

	@Override
	public void openLogin() {
		super.openLogin();
	}

}
