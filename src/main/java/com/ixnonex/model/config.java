package com.ixnonex.model;

import com.ixnonex.tvpay.IxnoNexCommon;

public class config {

	public static final int VERSION = 1;
	public static final int PLATFORM = 2;

	public static String getSandBoxUrl() {
		String SANDBOX_URL = "http://portal.example/index.php/";
		return SANDBOX_URL;
	}

	public static String reportDeviceUrl() {
		return getSandBoxUrl();

	}

	public static String getSandboxUrl() {

		String url = "http://sandbox.gateway.example/";
		return url;
	}

	public static String getProductionUrl() {
		String url = "http://gateway.example/";
		return url;
	}

	public static String getDeviceReportUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/report_device.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getPullBalanceUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/pull_balance.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getConsumeBalanceUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/consume.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getAlipayRequestUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "frontend/index_alipay.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getSubmitCardUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/card_deposit.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getQueryCardDepositUrl() {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = getSandboxUrl();
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = getProductionUrl();
		}
		String funcUrl = "apis/query_carddeposit_result.php";
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static String getMobilePayUrl(String deviceId, String appId, String channel) {
		IxnoNexCommon commom = IxnoNexCommon.getInstance();
		int env = commom.getAppEnv();
		String baseUrl = "";
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			baseUrl = "http://checkout.example/";
		} else if (env == IxnoNexCommon.PROD_ENV) {
			baseUrl = "http://checkout.example/";
		}
		String funcUrl = "?deviceId=" + deviceId + "&appId=" + appId + "&channel=" + channel;
		String apiUrl = baseUrl + funcUrl;
		return apiUrl;
	}

	public static final float Scene_height = 720;// 游戏自定义屏幕高度
	public static final float Scene_width = 1280;// 游戏自定义屏幕宽度
}
