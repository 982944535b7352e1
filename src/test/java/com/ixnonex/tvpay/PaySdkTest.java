package com.ixnonex.tvpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.paygate.PayGateServer;
import com.gs.GSActivity;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.GSResultWithChanle;
import com.gs.GSThirdAccount;
import com.gs.HandlerResultThirdActivity;
import com.gs.RequestHelper;
import com.gs.RequestResultTool;
import com.gs.SoundPlay;
import com.ixnonex.shidishui.cn.AppTestBase;
import com.ixnonex.shidishui.cn.MainActivity;
import com.ixnonex.third.IxnonexManager;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.AlipayActivity;
import com.ixnonex.youjoypay.MoreNewSelectGatewayActivity;
import com.ixnonex.youjoypay.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest extends AppTestBase {

    private IxnoNexCommon sdk() {
        return IxnoNexCommon.getInstance();
    }

    /** The caller's guest login; answers the user id. */
    private String guestLogin() {
        heard.clear();
        sdk().openLogin("tourist", null);
        waitFor(() -> last("balance:") != null);
        return last("user:");
    }

    /** Starts the SDK again on another channel or game, as MainActivity does with its own numbers. */
    private void initAgain(Activity activity, int gameId, int channel) {
        sdk().exit(activity);
        heard.clear();
        sdk().registerSDKListener(listener);
        IxnoNex.init(gameId, "有乐十滴水", IxnoNexCommon.PROD_ENV, channel, activity);
        waitFor(() -> heard.contains("initSuccess"));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The game asks for its user data from its own thread; answers whether that call came back. */
    private boolean requestUserDataReturns() {
        passTime(10);
        final int toasts = ShadowToast.shownToastCount();
        Thread game = new Thread(() -> sdk().requestUserData());
        game.start();
        try {
            waitFor(() -> !game.isAlive());
            return true;
        } catch (AssertionError timedOut) {
            return false;
        } finally {
            // ends a wait that nothing else would end, then lets the user/info answer arrive
            sdk().setUserflag(IxnoNexCommon.userFlag_loginFinish);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
    }

    @Test
    public void initAnswersTheProductTable() {
        launch();
        assertTrue(sdk().getSDKInitStatus());
        assertEquals(100, sdk().getProductPrice("potion"));
        assertTrue(sdk().getProductIsGold("gold_600"));
        assertEquals("青铜剑", sdk().getTypeProductName("sword"));
        assertEquals("tp_vip_month", sdk().getThirdProductId("vip_month"));

        assertEquals(0, sdk().getProductPrice("no_such"));
        assertNull(sdk().getTypeProductName("no_such"));
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestLoginGivesUserAndGoldAndASecondCallWaits() {
        launch();
        heard.clear();
        sdk().openLogin("tourist", null);
        sdk().openLogin("tourist", null);
        assertEquals("正在登录中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> last("balance:") != null);
        assertTrue(last("user:").matches("\\d+"));
        assertEquals("0", last("balance:"));
        assertEquals(0, sdk().getLockLogin());
    }

    @Test
    public void refusedGuestLoginReportsInitFailedAndTheServerMessage() {
        // No init: the session is empty and the stand-in refuses it.
        sdk().registerSDKListener(listener);
        sdk().openLogin("tourist", null);
        waitFor(() -> heard.contains("initFailed"));
        assertTrue(sdk().getmBindMessage(), sdk().getmBindMessage().contains("unknown session"));
        assertEquals("", last("user:"));
    }

    @Test
    public void accountLoginIsHandedToTheCallersLogin() {
        launch();
        final List<String> opened = new ArrayList<String>();
        sdk().openLogin("account", new IxnoNexLogin() {
            @Override
            public void openLoging() {
                opened.add("account");
            }
        });
        assertEquals(1, opened.size());
        assertEquals("account", sdk().getAccountType());
    }

    @Test
    public void userDataComesFromTheServerThenFromTheCache() {
        MainActivity activity = launch();
        // Game 1006 reads its user through user/info after the guest login.
        initAgain(activity, 1006, 1017);
        String user = guestLogin();
        PayGateServer.setGold(user, 70);
        heard.clear();
        sdk().requestUserData();
        assertEquals(user, last("user:"));
        assertEquals("0", last("balance:"));
    }

    @Test
    public void userDataIsAskedForAfterAFailedLogin() {
        MainActivity activity = launch();
        sdk().setSession("expired");
        sdk().openLogin("tourist", null);
        waitFor(() -> heard.contains("initFailed"));
        assertTrue("waited on the failed guest login", requestUserDataReturns());

        // Channel 1013 sends its own guest login first, which fails the same way.
        initAgain(activity, 1007, 1013);
        sdk().setSession("expired");
        assertTrue("waited on the failed third login", requestUserDataReturns());
    }

    @Test
    public void buyingWithGoldTakesTheBalanceOrShowsTheRefusal() {
        launch();
        String user = guestLogin();
        PayGateServer.setGold(user, 500);
        guestLogin();
        heard.clear();
        sdk().openPay("sword", "ex", "order-1");
        waitFor(() -> last("balance:") != null);
        assertEquals("200", last("balance:"));

        PayGateServer.setGold(user, 0);
        sdk().openPay("potion", "ex", "order-2");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not enough gold"));

        sdk().openPay("no_such", "ex", "order-3");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("unknown product"));
    }

    @Test
    public void alipayScreenShowsTheCodeAndClosesWhenPaid() {
        MainActivity activity = launch();
        guestLogin();
        passTime(2000);
        sdk().openPay("gold_600", "ex", "order-4");
        MoreNewSelectGatewayActivity gateway = next(activity, MoreNewSelectGatewayActivity.class);
        gateway.findViewById(R.id.gateway_alipay).performClick();
        final AlipayActivity alipay = next(gateway, AlipayActivity.class);

        final ImageView code = (ImageView) alipay.findViewById(R.id.alipay_code_new_last);
        waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
        assertEquals("600", ((TextView) alipay.findViewById(R.id.alipay_price_new_last)).getText().toString());
        passTime(2500);
        assertFalse(alipay.isFinishing());

        heard.clear();
        PayGateServer.markOrder(PayGateServer.lastOrderNo(), 1);
        waitFor(() -> alipay.isFinishing());
        assertTrue(heard.contains("exitPay"));

        alipay.onBackPressed();
        assertEquals(MoreNewSelectGatewayActivity.class.getName(),
                shadowOf(alipay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestCannotPayOnChannel1013() {
        MainActivity activity = launch();
        initAgain(activity, 1007, 1013);
        sdk().setAccountType("tourist");
        passTime(2000);
        sdk().openPay("gold_600", "ex", "order-5");
        passTime(10);
        assertEquals("游客账号无法支付，请登陆小米账号支付", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void channelOrderFlowCreatesReportsAndFollowsTheOrder() {
        MainActivity activity = launch();
        final List<String> calls = new ArrayList<String>();
        IxnonexManager manager = new IxnonexManager() {
            @Override
            protected void pay() {
                calls.add("pay");
            }

            @Override
            public void onPaySuccess() {
                calls.add("paySuccess");
            }
        };
        sdk().exit(activity);
        sdk().registerSDKListener(listener);
        sdk().newInit(1007, "有乐十滴水", IxnoNexCommon.PROD_ENV, 1017, activity, manager);
        waitFor(() -> heard.contains("initSuccess"));
        guestLogin();
        sdk().openPay("gold_600", "ex", "order-6");
        shadowOf(activity).clearNextStartedActivities();

        manager.createOrderByName(manager.getName());
        waitFor(() -> calls.contains("pay"));
        final String order = manager.getOrder();
        assertEquals(order, PayGateServer.lastOrderNo());
        assertNotEquals("0", manager.getPraId());

        // Paid before the channel's callback: the result comes without a channel order number.
        final List<String> results = new ArrayList<String>();
        GSResultWithChanle channel = new GSResultWithChanle() {
            public void onResult(String thirdOrderNo) { results.add(thirdOrderNo); }
            public void onFailed() { results.add("failed"); }
            public boolean getActivityRunnable() { return true; }
        };
        PayGateServer.markOrder(order, 1);
        RequestResultTool.handleResultWithChanle(order, channel, activity);
        waitFor(() -> !results.isEmpty());
        assertEquals("", results.get(0));
        results.clear();
        PayGateServer.markOrder(order, 0);

        manager.sendOrderResult(order, "T-77");
        waitFor(() -> calls.contains("paySuccess"));

        // The channel's order number comes back with the result.
        RequestResultTool.handleResultWithChanle(order, channel, activity);

        // The result screen polls while the order is unpaid, and a failed order ends it.
        manager.getResult(order);
        final HandlerResultThirdActivity result = next(activity, HandlerResultThirdActivity.class);
        passTime(3500);
        assertTrue(results.isEmpty());
        assertFalse(result.isFinishing());
        PayGateServer.markOrder(order, 2);
        waitFor(() -> result.isFinishing() && !results.isEmpty());
        assertEquals("failed", results.get(0));

        results.clear();
        PayGateServer.markOrder(order, 1);
        RequestResultTool.handleResultWithChanle(order, channel, activity);
        waitFor(() -> !results.isEmpty());
        assertEquals("T-77", results.get(0));
    }

    @Test
    public void thirdPartyAccountLogsInAndBindsAGuestOnChannel1011() {
        MainActivity activity = launch();
        initAgain(activity, 1007, 1011);
        guestLogin();
        GSThirdAccount.getAccount("le-1", activity, "乐视");
        waitFor(() -> last("login:") != null);
        assertTrue(last("login:").startsWith("乐视:"));
        // The guest was bound, so the pay screen opens.
        waitFor(() -> sdk().ismBindFlag());
        assertNotNull(next(activity, MoreNewSelectGatewayActivity.class));

        // "le-1" belongs to the third-party user, not to this guest.
        GSThirdAccount.checkBind("le-1", activity);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("该乐视账号已经被绑定过"));
    }

    @Test
    public void signedUrlsAreAcceptedAndAWrongSignIsRefused() throws Exception {
        launch();
        String user = guestLogin();
        String url = NetWorkUrlTool.initUrl(null, "user/info?");
        assertEquals(user, String.valueOf(new JSONObject(RequestHelper.getRequest(url))
                .getJSONObject("data").getInt("user_id")));

        final String wrong = url.replaceAll("_sign=[0-9a-f]+", "_sign=00");
        final List<String> failed = new ArrayList<String>();
        GSRequestTool.startRequest(new Face(wrong, failed));
        waitFor(() -> !failed.isEmpty());
        assertEquals("failed:签名错误 (bad _sign)", failed.get(0));

        // A pay screen asking before its wait dialog exists still gets its answer.
        final List<String> answered = new ArrayList<String>();
        GSRequestTool.startRequest(Robolectric.buildActivity(GSActivity.class).get(), new Face(url, answered), false);
        waitFor(() -> !answered.isEmpty());
        assertTrue(answered.get(0).startsWith("finish:"));
    }

    @Test
    public void volleyPathGivesTheSameAnswersAsThePlainPath() {
        MainActivity activity = launch();
        guestLogin();
        final List<String> plain = new ArrayList<String>();
        final List<String> volley = new ArrayList<String>();
        String good = NetWorkUrlTool.initUrl(activity, "user/info?");
        String refused = NetWorkUrlTool.initUrl(activity, "no/action?");
        GSRequestTool.startRequest(new Face(good, plain));
        GSRequestTool.startRequest(new Face(refused, plain));
        GSRequestTool.startVolleyRequst(activity, new Face(good, volley));
        waitFor(() -> volley.size() == 1);
        GSRequestTool.startVolleyRequst(activity, new Face(refused, volley));
        waitFor(() -> plain.size() == 2 && volley.size() == 2);
        assertTrue(plain.contains(volley.get(0)));
        assertTrue(plain.contains(volley.get(1)));
    }

    @Test
    public void exitTellsTheListenerAndDropsTheSdk() {
        MainActivity activity = launch();
        IxnoNexCommon before = sdk();
        heard.clear();
        before.exit(activity);
        assertEquals("exitPay", heard.get(0));
        assertNotSame(before, sdk());
        assertFalse(sdk().getSDKInitStatus());

        // A purchase asked for before the new init answers is refused as not initialised.
        sdk().registerSDKListener(listener);
        sdk().openPay("sword", "ex", "order-7");
        assertEquals("initFailed", heard.get(heard.size() - 1));
    }

    @Test
    public void payScreensAreClosedByClassName() {
        launch();
        Activity first = Robolectric.buildActivity(MoreNewSelectGatewayActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(MoreNewSelectGatewayActivity.class).setup().get();
        sdk().deleteActivity(MoreNewSelectGatewayActivity.class.getName());
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void keySoundPlaysTheButtonSound() throws Exception {
        launch();
        sdk().playButtonMusic();
        Field pool = SoundPlay.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(sdk().getSoundTool());
        assertTrue(shadowOf(soundPool).wasResourcePlayed(com.ixnonex.youjoylib.R.raw.button));
    }

    @Test
    public void channel1172GoesThroughTheProxy() {
        MainActivity activity = launch();
        System.setProperty("proxysdk.host", "127.0.0.1");
        System.setProperty("proxysdk.port", "80");
        try {
            initAgain(activity, 1007, 1172);
            assertTrue(guestLogin().matches("\\d+"));
        } finally {
            System.clearProperty("proxysdk.host");
            System.clearProperty("proxysdk.port");
        }
    }

    /** A request of the caller's own, recording "finish:<data>" or "failed:<text>". */
    private static class Face implements GSRequestInterface {
        private final String url;
        private final List<String> out;

        Face(String url, List<String> out) {
            this.url = url;
            this.out = out;
        }

        public String onRequestStart() { return url; }
        public void onRequestFinish(Object object) { out.add("finish:" + object); }
        public void onRequestFailed(String result) { out.add("failed:" + result); }
        public boolean getActivityRunnable() { return true; }
    }
}
