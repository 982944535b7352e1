/*
 * Builds the endpoint URLs the payment client calls. Each endpoint getter reads the current
 * environment from the IxnoNexCommon singleton, picks the sandbox or production base and appends a
 * fixed path, so the environment must be set on that singleton before a URL is requested.
 * getMobilePayUrl instead uses a checkout host and appends device, app and channel as query
 * parameters. getSandBoxUrl and getSandboxUrl are separate methods that differ only in letter case
 * and return different hosts.
 */
package com.ixnonex.model;

import com.ixnonex.tvpay.IxnoNexCommon;

public class config {

	public static final int VERSION = 1;
	public static final int PLATFORM = 2;

	public static String getSandBoxUrl() {
		return "http://portal.example/index.php/";
	}

	/**
	 * Returns the portal base from getSandBoxUrl, not the gateway-based address that
	 * getDeviceReportUrl builds.
	 */
	public static String reportDeviceUrl() {
		return getSandBoxUrl();

	}

	public static String getSandboxUrl() {

		return "http://sandbox.gateway.example/";
	}

	public static String getProductionUrl() {
		return "http://gateway.example/";
	}

	public static String getDeviceReportUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		// Stays empty when the environment is neither sandbox nor production, so the result is
		// then only the relative path, for example apis/report_device.php.
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/report_device.php";
		return baseUrl + funcUrl;
	}

	public static String getPullBalanceUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/pull_balance.php";
		return baseUrl + funcUrl;
	}

	public static String getConsumeBalanceUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/consume.php";
		return baseUrl + funcUrl;
	}

	public static String getAlipayRequestUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "frontend/index_alipay.php";
		return baseUrl + funcUrl;
	}

	public static String getSubmitCardUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/card_deposit.php";
		return baseUrl + funcUrl;
	}

	public static String getQueryCardDepositUrl() {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/query_carddeposit_result.php";
		return baseUrl + funcUrl;
	}

	/**
	 * Both environments use the same checkout host, and any other environment leaves the base
	 * empty. Arguments are joined as given, so deviceId d1, appId a2 and channel c3 give the tail
	 * ?deviceId=d1&appId=a2&channel=c3.
	 */
	public static String getMobilePayUrl(String deviceId, String appId, String channel) {
		int env = IxnoNexCommon.getInstance().getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = "http://checkout.example/";
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = "http://checkout.example/";
		}
		String funcUrl = "?deviceId=" + deviceId + "&appId=" + appId + "&channel=" + channel;
		return baseUrl + funcUrl;
	}

	public static final float Scene_height = 720;// 游戏自定义屏幕高度
	public static final float Scene_width = 1280;// 游戏自定义屏幕宽度
}
