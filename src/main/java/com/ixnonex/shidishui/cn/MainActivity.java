/*
 * Hosts the Cocos2d-x game and connects it to Android services. onCreate stores the activity in a
 * static field, starts the payment SDK in production mode and gives DownloadHelper a callback that
 * passes results to Lua on the GL thread. Static entry points, which need no instance reference,
 * open an external web view activity and close it through a static handler. The sCaptureTouch flag
 * records when that view counts as open, and analytics page timing is reported on resume and
 * pause.
 */
package com.ixnonex.shidishui.cn;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.ixnonex.download.DownloadHelper;
import com.ixnonex.luaj.LuaJInterface;
import com.ixnonex.tvpay.Constants;
import com.ixnonex.tvpay.IxnoNex;
import com.ixnonex.tvpay.IxnoNexCommon;

import org.BrineTo.ExitApp;
import org.RaltaLio.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MainActivity extends Cocos2dxActivity {
	static MainActivity instance = null;
	static {
		// Runs once at class load, before any instance exists, so the native game library is
		// present when the Cocos2dx base class starts.
		System.loadLibrary("game");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OpenUDID_manager.sync(this);
		ExitApp.sync(this);
		// Set before DownloadHelper.init so the callback below and the static helpers find a
		// non-null instance.
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IxnoNexCommon.getInstance();
		Constants.DEBUG = false;
		IxnoNex.init(1007, "有乐十滴水", IxnoNexCommon.PROD_ENV, 1017, this);

		DownloadHelper.init(getApplicationContext(), new LuaJInterface() {
			@Override
			public void callLuaFunctionWithString(final int functionId,
					final String args) {
				// Lua is driven on the GL thread, so the call is posted there instead of running
				// on whatever thread DownloadHelper reports from.
				instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
								functionId, args);
					}
				});
			}
		});

	}

	public void kill_activity() {
		// System.exit ends the whole process, not just this activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		});

	}

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Set by openWebview and cleared by onActivityResult, removeWebView or any key press; read
	 * through getsCaptureTouch.
	 */
	static boolean sCaptureTouch = false;

	public static boolean getsCaptureTouch() {
		return sCaptureTouch;
	}

	public static void openAndroidWebView(String url) {
		getInstance().openWebview(url);
	}

	public void openWebview(String url) {
		sCaptureTouch = true;
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(
				"com.ixnonex.shidishui", "com.ixnonex.shidishui.WebViewFee");
		intent.setComponent(componentName);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cleared for any request or result code, not only for request 100.
		sCaptureTouch = false;
	}

	public static void removeAndroidWebView() {
		// Going through the handler lets callers on other threads run removeWebView on the
		// handler's looper; the "closeit" object is ignored.
		mHandler.obtainMessage(100, "closeit").sendToTarget();
	}

	public void removeWebView() {
		sCaptureTouch = false;
	}

	/**
	 * Built during class initialisation, so it is bound to the looper of the thread that first
	 * loads MainActivity.
	 */
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				instance.removeWebView();
				break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (sCaptureTouch) {
			removeWebView();
		}
		// Returning false leaves every key event unconsumed, so default handling still runs.
		return false;
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
}
