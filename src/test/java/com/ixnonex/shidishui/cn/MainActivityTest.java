/*
 * Robolectric tests of MainActivity and what it starts. They cover pay SDK init with product
 * prices, init retries while the server refuses, and page analytics on resume and pause. They also
 * check that the fee web view opens for a result and is released by the back key, by removal or by
 * the result. Analytics events must reach the MobclickAgent log, and the OpenUDID binder must
 * answer the stored id. Each test relies on AppTestBase for launch and for the bounded looper
 * wait.
 */
package com.ixnonex.shidishui.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.example.paygate.PayGateServer;
import com.ixnonex.shidishui.statics.StaticsManager;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.common.download.DownloadConfiguration;
import com.ixnonex.download.DownloadHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.RaltaLio.OpenUDID_serviceIxnoNex;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsAndInitialisesThePaySdk() {
        MainActivity activity = launch();
        IxnoNexCommon sdk = IxnoNexCommon.getInstance();
        // Printed for inspection only; the assertions below decide the result.
        System.out.println("session: " + sdk.getSession());
        for (String product : new String[] {"gold_600", "potion", "sword", "vip_month"}) {
            System.out.println("product " + product + ": " + sdk.getProduct(product));
        }
        assertTrue(sdk.getSDKInitStatus());
        assertFalse(sdk.getSession().isEmpty());
        // sword must be priced 300 as PayGateServer answers.
        assertEquals(300, sdk.getProductPrice("sword"));
        // The download sub-path may be set after launch returns and must sit under
        // DOWNLOAD_SUB_PATH.
        waitFor(() -> DownloadConfiguration.DESTINATION_SUB_PATH.startsWith(DownloadHelper.DOWNLOAD_SUB_PATH + "/"));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The Cocos GL view must be the first child of the content frame.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }

    @Test(timeout = 60000)
    public void initRetriesUntilTheServerAnswers() {
        // With inits refused at first, launch returns only after a retried init succeeds, because
        // it waits for initSuccess.
        PayGateServer.refuseInits(2);
        AtomicBoolean hung = new AtomicBoolean();
        // A retry stuck on the main thread spins in getSession, which no interrupt ends: the
        // watchdog ends that wait as an init answer would, and the test fails.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(30000);
                hung.set(true);
                IxnoNexCommon.getInstance().setStateFlag(IxnoNexCommon.StateFlag_Request);
            } catch (InterruptedException e) {
                // the test ended first
            }
        });
        // Daemon, so a sleeping watchdog cannot keep the JVM alive after the test.
        watchdog.setDaemon(true);
        watchdog.start();
        launch();
        // The interrupt ends the sleep before hung is set; hung true means launch returned only
        // because the watchdog forced it.
        watchdog.interrupt();
        assertFalse("init retry hung the main thread", hung.get());
        // Prices are available once the retried init has succeeded.
        assertEquals(300, IxnoNexCommon.getInstance().getProductPrice("sword"));
    }

    @Test
    public void resumeAndPauseReportThePage() {
        // The log is cleared so only this launch's MobclickAgent lines count: onPageStart on
        // resume, onPageEnd on pause.
        ShadowLog.clear();
        ActivityController<MainActivity> controller = launchController();
        controller.pause();
        String log = analyticsLog();
        assertTrue(log, log.contains("onPageStart SplashScreen") && log.contains("onPageEnd SplashScreen"));
    }

    @Test
    public void webViewIsOpenedForResultAndReleased() {
        MainActivity activity = launch();
        MainActivity.openAndroidWebView("http://portal.example/fee.html");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The web view is opened for result with request code 100 and a url extra, and touch
        // capture stays on while it is open.
        assertEquals(100, started.requestCode);
        assertEquals("com.ixnonex.shidishui.WebViewFee", started.intent.getComponent().getClassName());
        assertEquals("http://portal.example/fee.html", started.intent.getStringExtra("url"));
        assertTrue(MainActivity.getsCaptureTouch());

        // The back key releases touch capture.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(MainActivity.getsCaptureTouch());

        activity.openWebview("http://portal.example/fee.html");
        MainActivity.removeAndroidWebView();
        // Capture is cleared only after queued work runs, hence waitFor instead of an immediate
        // check.
        waitFor(() -> !MainActivity.getsCaptureTouch());

        activity.openWebview("http://portal.example/fee.html");
        // A returned result for the web view also releases capture.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertFalse(MainActivity.getsCaptureTouch());
    }

    @Test
    public void analyticsEventsReachTheAgent() {
        ShadowLog.clear();
        // Initialised with a bare Activity, independent of MainActivity.
        StaticsManager.init(Robolectric.buildActivity(Activity.class).get());
        StaticsManager.trackStart();
        StaticsManager.trackReStart();
        StaticsManager.trackBack();
        StaticsManager.trackloading();
        StaticsManager.trackInstruction();
        StaticsManager.trackUnderstand();
        StaticsManager.trackSilent();
        String log = analyticsLog();
        for (String event : new String[] {StaticsManager.EVENT_START, StaticsManager.EVENT_RESTART,
                StaticsManager.EVENT_BACK, StaticsManager.EVENT_DOWNLOAD_RECOMMEND_GAME,
                StaticsManager.EVENT_GAME_INSTRUCTION, StaticsManager.EVENT_UNDERSTAND_NEWGAME,
                StaticsManager.EVENT_SILENT_NEWGAME}) {
            // Each track call must log "onEvent <id>"; the failure message names the missing
            // event.
            assertTrue(event, log.contains("onEvent " + event));
        }
    }

    @Test
    public void openUdidServiceAnswersTheStoredId() {
        MainActivity activity = launch();
        String stored = activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE)
                .getString("openudid", null);
        assertNotNull(stored);
        IBinder binder = Robolectric.setupService(OpenUDID_serviceIxnoNex.class).onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        // Rewinds so the service reads the int from the start.
        data.setDataPosition(0);
        try {
            binder.transact(1, data, reply, 0);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // The reply carries the written int back first, then the stored id, and is read in that
        // order.
        reply.setDataPosition(0);
        assertEquals(42, reply.readInt());
        assertEquals(stored, reply.readString());
    }

    private static String analyticsLog() {
        StringBuilder sb = new StringBuilder();
        // Joins every MobclickAgent log message, one per line, for substring checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }
}
