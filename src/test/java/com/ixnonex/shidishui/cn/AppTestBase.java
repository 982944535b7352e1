package com.ixnonex.shidishui.cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.paygate.PayGateServer;
import com.ixnonex.download.DownloadHelper;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnonexAccount;
import com.ixnonex.tvpay.LoginAccount;
import com.ixnonex.tvpay.TvPayListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared start for the tests: the pay server stand-in, the game's own listener (as its scripts
 * register one), MainActivity launched as the host launches it, and a bounded wait that runs the
 * paused main looper forward (delayed messages, such as the order poll, come due).
 */
public abstract class AppTestBase {
    /** What the caller's listener heard, in order, e.g. "balance:100". */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * Records each callback as a short string so the tests can assert on order and content.
     */
    protected final TvPayListener listener = new TvPayListener() {
        public void onSDKInitSuccess() { heard.add("initSuccess"); }
        public void onSDKInitFailed() { heard.add("initFailed"); }
        public void onPayResult(Boolean ok, int code, String msg, String tradeNo, String info) { heard.add("pay:" + ok); }
        public void onBalanceUpdated(int balance) { heard.add("balance:" + balance); }
        public void getIxnonexInfo(IxnonexAccount account) { heard.add("info:" + account.getUid()); }
        public void getIxnonexGestureInfo(String str) { heard.add("user:" + str); }
        public void getNetErrorMessage(String str) { heard.add("netError:" + str); }
        public void onLoginSuccess(LoginAccount la) { heard.add("login:" + la.getName() + ":" + la.getUId()); }
        public void onLoginFailed() { heard.add("loginFailed"); }
        public void onExitPay() { heard.add("exitPay"); }
    };

    @BeforeClass
    public static void startServer() {
        // Once per class, before any test launches MainActivity.
        PayGateServer.start();
    }

    @After
    public void resetSdk() {
        // Resets the singleton between tests, so state from one test does not leak into the next.
        IxnoNexCommon.getInstance().exit(null);
        // DownloadHelper was initialised only if MainActivity ran.
        if (MainActivity.instance != null) {
            DownloadHelper.exit();
            MainActivity.instance = null;
        }
    }

    /** Launches MainActivity and waits for the init answer of the stand-in. */
    protected MainActivity launch() {
        return launchController().get();
    }

    protected ActivityController<MainActivity> launchController() {
        IxnoNexCommon.getInstance().registerSDKListener(listener);
        // setup takes the activity through create, start and resume, as the host does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> heard.contains("initSuccess"));
        return controller;
    }

    /** Up to about 15 s of real time; each round also moves the looper's clock on by 50 ms. */
    protected static void waitFor(BooleanSupplier done) {
        for (int round = 0; !done.getAsBoolean(); round++) {
            // 1500 rounds with a 10 ms sleep is about 15 s of real time, which moves the looper's
            // clock about 75 s.
            assertTrue("timed out", round < 1500);
            // Runs every message that comes due in those 50 ms, delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected String last(String prefix) {
        // Scans from the end, so the newest match wins. For "balance:100" with prefix "balance:"
        // it gives "100"; it gives null if nothing matches.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).startsWith(prefix)) {
                return heard.get(i).substring(prefix.length());
            }
        }
        return null;
    }
}
