/*
 * Coordinates a pay and login SDK through one shared instance: newInit stores the app settings and
 * the third-party manager, login sends a device report to "application/init?", and the reply
 * supplies the session and the product catalogue before listeners hear that init is done.
 * Guest-login and "user/info?" requests then fill the user id and gold balance. openPay uses that
 * balance and the catalogue to reject the purchase, start a third-party payment, or buy with gold
 * through a server request. Progress lives in stateFlag (None, Init, Request) and userflag (login
 * start or finish), and getSession and requestUserData wait on these flags. For most channels
 * newInit must run before login.
 */
package com.ixnonex.tvpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gs.GSErrorTool;
import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.GSThirdManager;
import com.gs.SoundPlay;
import com.ixnonex.Wechat.ConfigHelper;
import com.ixnonex.utils.Device;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoylib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class IxnoNexCommon {

    static {
        // Runs once when the class is first initialized; the two native methods below need this
        // library, and calling them without it throws UnsatisfiedLinkError.
        System.loadLibrary("youjoytv");
    }

    /**
     * Implemented in the native library loaded above; no code in this class calls either native
     * method.
     */
    public native String getToken();

    public native String dontTouchMePlease(String session);

    /**
     * Holds userFlag_LoginStart while a guest-login request is pending and userFlag_loginFinish
     * once it succeeds or fails; requestUserData waits while it is LoginStart.
     */
    public int userflag = 0;
    /**
     * Values for stateFlag: None until newInit, Init after newInit on any channel except 1129, and
     * Request once setSession has stored a session.
     */
    public static int StateFlag_None = 0;
    public static int StateFlag_Init = 1;
    public static int StateFlag_Request = 2;

    /**
     * Values for userflag, kept apart from the stateFlag values 0 to 2.
     */
    public static int userFlag_LoginStart = 3;
    public static int userFlag_loginFinish = 4;

    public int getUserflag() {
        return userflag;
    }

    public void setUserflag(int userflag) {
        this.userflag = userflag;
    }

    static final String tag = "IxnoNexCommon";
    /**
     * The shared instance, built lazily by getInstance; exit sets it back to null, so the next
     * getInstance builds a new one with default fields.
     */
    static IxnoNexCommon inst = null;

    private int stateFlag = StateFlag_None;

    public int getStateFlag() {
        return stateFlag;
    }

    public void setStateFlag(int stateFlag) {
        this.stateFlag = stateFlag;
    }

    /**
     * Default for env; newInit clears Constants.DEBUG only when its debug argument equals
     * PROD_ENV, so every other value, this one included, turns debug on.
     */
    @Deprecated
    public static int SANDBOX_ENV = 1;

    public static int PROD_ENV = 2;

    private boolean mBindFlag = false;

    public boolean ismBindFlag() {
        return mBindFlag;
    }

    public void setmBindFlag(boolean mBindFlag) {
        this.mBindFlag = mBindFlag;
    }

    /**
     * Counts openLogin calls made while a login is in progress; newInit and every guest-login
     * callback reset it to 0.
     */
    private int lockLogin = 0;
    /**
     * True once parseUserData has passed a gold value to a registered listener, and cleared at the
     * start of each three-argument openPay; while it is true, requestUserData replays the cached
     * user id and gold instead of sending a request.
     */
    private boolean openPayFlag = false;
    /**
     * 按键音效加载工具
     */
    private static SoundPlay mSoundTool = null;

    private final String retry;

    /**
     * Protected, so code outside the package and its subclasses reaches the shared object only
     * through getInstance.
     */
    protected IxnoNexCommon() {
        retry = "初始化重试";
    }

    public int getAppEnv() {
        return env;
    }

    /**
     * Synchronized on the class, so two threads calling at the same moment get the same instance.
     */
    public synchronized static IxnoNexCommon getInstance() {
        if (inst == null) {
            inst = new IxnoNexCommon();
        }

        return inst;
    }

    private String mPhoneNum;
    private LoginAccount mThirdAccount;
    /**
     * Stays -1 until parseUserData receives a "gold" value while a listener is registered.
     */
    private int mGold = -1;

    public int getmGold() {
        return mGold;
    }

    public void setmGold(int mGold) {
        this.mGold = mGold;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String userId = "";

    /**
     * Set true only in initSuccess, and only when a listener exists; exit sets it back to false.
     */
    private Boolean mIsInit = false;
    private String mProductName = "";
    private String mProductEx = "";
    private String mGameOrder = "";
    private String mSession = "";
    /**
     * The "product" object from the init reply, keyed by product name; each entry may hold
     * "amount", "is_gold", "third_product_id" and "name", which the product getters below read.
     */
    private JSONObject mObjects = null;
    private int mPrice = 0;
    private int appId = 0;
    private String appName = "";
    private String mThirdName = "";
    private boolean mThirdFlag = false;
    private int env = SANDBOX_ENV;
    private int loginCount = 0;
    /**
     * Last guest-login failure message; openLogin shows it again when it rejects a repeated call.
     */
    private String mBindMessage = null;

    /**
     * 支付渠道
     */
    private String payChannel = "channel_name";
    /**
     * App channel from newInit; 1011, 1013 and 1129 each take special branches in login, payment
     * and user-data requests.
     */
    private int channel = 0;
    private Activity mCurActivity = null;
    private TvPayListener mListener = null;
    private AccountInfo mUserData = new AccountInfo();
    private String mGestureId = "";
    /**
     * Activities added by addActivity; deleteActivity finishes and removes those whose class name
     * matches.
     */
    private List<Activity> mActivityList = new ArrayList<Activity>();
    /**
     * One timestamp shared by both deposit branches in openPay, so the 1500 ms window covers a
     * gold product and a shortfall purchase alike.
     */
    private long mLastCallDepositTime = 0;
    private IxnoNexLogin mIxnoNexLogin = null;
    private GSThirdManager mThirdManager = null;
    private String accountType = "";

    /**
     * Records the app id, name, environment, channel and current activity that every later request
     * uses. For channel 1129 the login flags are not reset, the third-party manager is not
     * initialized and stateFlag stays unchanged; that work is left to login. Example: debug 2
     * equals PROD_ENV and turns Constants.DEBUG off, while debug 1 or 0 turns it on.
     */
    protected synchronized void newInit(int game_id, String name, int debug,
                                        int appChannel, Activity curActivity, GSThirdManager thirdManager) {

        mThirdManager = thirdManager;
        this.mCurActivity = curActivity;
        this.channel = appChannel;
        this.appId = game_id;
        this.appName = name;
        this.env = debug;
        if (debug == PROD_ENV) {
            Constants.DEBUG = false;
        } else {
            Constants.DEBUG = true;
        }

        // Read from the current activity, so curActivity must be non-null here.
        payChannel = ConfigHelper.getPayChannel(mCurActivity);
        // 渠道1129不在此初始化，由login完成
        if (channel != 1129) {
            setmBindFlag(false);
            setLockLogin(0);
            setAccountType("");
            mThirdManager.init(mCurActivity);
            setStateFlag(StateFlag_Init);
        }
    }

    /**
     * Keeps a single listener; registering another one replaces the first. Most callbacks,
     * initSuccess included, do nothing until one is registered.
     */
    public void registerSDKListener(TvPayListener listener) {
        if (mListener != listener) {
            mListener = listener;
        }
    }

    public void unregisterSDKListener() {
        mListener = null;
    }

    /**
     * Sends the device report whose reply completes init. On channel 1129 device_code is the uid
     * of mThirdAccount, so onThirdLoginSuccess or onThirdLoginFailed must have set that account
     * first; on other channels the device id is used.
     */
    public synchronized void login(final Context context) {
        // Start time of the init request, later joined into the error text that requestThirdLogin
        // sends when it fails.
        requestStart = System.currentTimeMillis();
        Map<String, String> map = new HashMap<String, String>();
        map.put("version", "1");
        map.put("platform", "2");
        if (channel == 1129) {
            map.put("device_code", mThirdAccount.getUId());
        } else {
            map.put("device_code", Device.getDeviceId(context));
        }
        // Device name with the characters StringFilter strips, since it is placed into the request
        // URL.
        map.put("device_name", StringFilter(Device.getDeviceName()));
        map.put("channel_id", String.valueOf(getInstance().getAppChannel()));
        map.put("game_id", String.valueOf(getInstance().getAppId()));

        final String url = NetWorkUrlTool.initUrl(context, "application/init?",
                map);

        GSRequestTool.startRequest(context, new GSRequestInterface() {
            @Override
            public String onRequestStart() {
                return url;
            }

            @Override
            public void onRequestFinish(Object obj) {
                // onDeviceReportCompletedNew returns true even when parsing threw, so initSuccess
                // runs after every finished init request.
                boolean flag = onDeviceReportCompletedNew((JSONObject) obj);
                if (flag) {
                    initSuccess();
                }
            }

            @Override
            public void onRequestFailed(String msg) {
                // A failed init request sends the same init request again with no limit or delay,
                // so init keeps retrying until a request succeeds. Its url was built before the
                // state became StateFlag_Init, so the retry does not wait in getSession. The
                // retry uses mCurActivity rather than the original context.
                GSRequestTool.startRequest(mCurActivity, this);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });

    }

    /**
     * With no listener registered, mIsInit stays false, getSDKInitStatus reports false, and
     * openPay on a non-gold product reports init failure.
     */
    private void initSuccess() {
        if (mListener != null) {
            mIsInit = true;
            Log.d("onSDKInitSuccess", "onSDKInitSuccess");
            mListener.onSDKInitSuccess();
        }
    }

    /**
     * Reads "user_id" as an int and keeps it as text in mGestureId, but userId is updated only
     * when a listener exists. A "gold" value always updates the stored balance; the cached gold
     * and openPayFlag change only with a listener. A JSONException stops parsing, so a bad
     * "user_id" also skips the "gold" step.
     */
    public void parseUserData(JSONObject json) {
        try {
            if (json.has("user_id")) {
                mGestureId = String.valueOf(json.getInt("user_id"));

                if (mListener != null) {
                    Log.d("leshibind", mGestureId);
                    mListener.getIxnonexGestureInfo(mGestureId);
                    setUserId(mGestureId);
                }
            }

            if (json.has("gold")) {
                mUserData.setBalance(json.getInt("gold"));

                if (mListener != null) {
                    // What 2000 does is handled in mPayHandler, which takes no action for it.
                    mPayHandler.sendEmptyMessage(2000);
                    mListener.onBalanceUpdated(getAccountBalance());
                    setmGold(getAccountBalance());
                    openPayFlag = true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Form used when no product is given: shows "product does not exist" and reports the same text
     * through GSErrorTool, and only while an activity is current.
     */
    public void openPay() {
        if (mCurActivity != null) {
            String error = "商品不存在";
            Toast.makeText(mCurActivity, error, Toast.LENGTH_SHORT).show();
            GSErrorTool.sendError(error, mCurActivity);
        }
    }

    /**
     * Chooses a payment path for one product. On channel 1013 any account type except "account" is
     * refused with message 7000. A gold product goes straight to a deposit. A non-gold product
     * needs init; when its price exceeds the balance (for example price 60, balance 10) it goes to
     * a deposit, and otherwise (price 60, balance 100) gold is spent through
     * "pay/ixnonex/request?". Each catalogue lookup on a missing product shows a toast and sends
     * an error.
     */
    public void openPay(final String produName, final String ex,
                        final String gameOrder) {

        openPayFlag = false;
        mGameOrder = gameOrder;
        mProductName = produName;
        mProductEx = ex;
        // Stored before branching so getPrice can return it to the payment flow; each deposit
        // branch sets it again before paying.
        mPrice = getProductPrice(produName);
        if (getAppChannel() == 1013
                && !getAccountType().equals("account")) {
            mPayHandler.sendEmptyMessage(7000);
        } else if (getProductIsGold(produName)) {// 充值金币的商品直接发起支付
            long timeNow = System.currentTimeMillis();
            // Calls within 1500 ms of the last deposit attempt are dropped, so a repeated key
            // press does not start two payments.
            if ((timeNow - mLastCallDepositTime) < 1500) {
                return;
            }
            mLastCallDepositTime = timeNow;
            mPrice = getProductPrice(produName);
            // An unbound tourist account on channel 1011 is sent to account binding instead of
            // payment.
            if (getAppChannel() == 1011
                    && getAccountType().equals("tourist")
                    && !ismBindFlag()) {
                mThirdManager.bindAccount();
            } else {
                pay();
            }
        } else {
            int productPrice;
            // The init check applies only to non-gold products; the branches above run even before
            // init completes.
            if (!getSDKInitStatus()) {
                if (mListener != null) {
                    mListener.onSDKInitFailed();
                }

                return;
            }

            productPrice = getProductPrice(produName);
            int balance = getAccountBalance();
            if (productPrice > balance) {

                long timeNow = System.currentTimeMillis();
                if ((timeNow - mLastCallDepositTime) < 1500) {
                    return;
                }
                mLastCallDepositTime = timeNow;
                mPrice = getProductPrice(produName);
                if (getAppChannel() == 1011
                        && getAccountType().equals("tourist")
                        && !ismBindFlag()) {
                    mThirdManager.bindAccount();
                } else {
                    pay();
                }
            } else {
                if (!getProductIsGold(produName)) {
                    // 余额足够时直接用金币购买
                    GSRequestTool.startRequest(mCurActivity,
                            new GSRequestInterface() {
                                @Override
                                public String onRequestStart() {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("product_id", produName);
                                    map.put("extra_params", ex);
                                    map.put("out_order_no", gameOrder);
                                    String url = NetWorkUrlTool.initUrl(
                                            mCurActivity, "pay/ixnonex/request?",
                                            map);
                                    return url;
                                }

                                @Override
                                public void onRequestFinish(Object response) {
                                    // The reply's "gold" is the balance left after the purchase;
                                    // it replaces the stored balance and goes to the listener.
                                    if (response instanceof JSONObject) {
                                        JSONObject json = (JSONObject) response;
                                        if (json.has("gold")) {
                                            try {
                                                int left = json.getInt("gold");
                                                mUserData.setBalance(left);
                                                if (mListener != null) {
                                                    mListener
                                                            .onBalanceUpdated(left);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(mCurActivity,
                                                        "充值失败",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onRequestFailed(String failedMsg) {
                                    Toast.makeText(mCurActivity, failedMsg,
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public boolean getActivityRunnable() {
                                    return true;
                                }
                            });

                    return;
                }
            }
        }
    }

    /**
     * Hands payment to the third-party manager given to newInit, so newInit must have run first.
     */
    public void pay() {
        mThirdManager.startPay();
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * instance; the first getInstance call must therefore run on a thread with a looper. Codes: 0
     * shows init failure, 1011 and 7000 show that tourist accounts cannot pay, 5000 shows the
     * string in msg.obj, and 1000, 2000 and 3000 do nothing. Any RuntimeException is swallowed,
     * for example one from a null activity.
     */
    public final Handler mPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                if (msg.what == 0) {
                    Toast.makeText(mCurActivity.getApplicationContext(),
                            "初始化失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1011) {
                    Toast.makeText(getCurrentActivity(), "游客账号无法支付,请登录乐视账号",
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1000 || msg.what == 2000
                        || msg.what == 3000) {

                } else if (msg.what == 5000) {
                    String message = (String) msg.obj;
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT)
                            .show();

                } else if (msg.what == 7000) {
                    Toast.makeText(getCurrentActivity(), "游客账号无法支付，请登陆小米账号支付",
                            Toast.LENGTH_SHORT).show();
                }

            } catch (RuntimeException e) {

            }
        }
    };

    /**
     * Replays cached user data when openPayFlag and a listener allow it. Otherwise it may start a
     * guest login first: on channel 1013 for any account type except "account", and on channel
     * 1129 only the first time a non-account user reaches here. It then waits until userflag
     * leaves userFlag_LoginStart and fetches "user/info?", whose reply goes through parseUserData.
     */
    public synchronized void requestUserData() {

        if (openPayFlag && mListener != null) {
            mListener.getIxnonexGestureInfo(getUserId());
            mListener.onBalanceUpdated(getmGold());
            mPayHandler.sendEmptyMessage(3000);
        } else {
            if (channel == 1013 && !accountType.equals("account")) {
                getInstance().requestThirdLogin();
            }

            if (!accountType.equals("account")) {
                // Never reset within an instance, so on channel 1129 only the first non-account
                // call starts requestThirdLogin.
                thirdgestureLoginCount++;
                if (thirdgestureLoginCount == 1 && channel == 1129) {
                    getInstance().requestThirdLogin();
                }

            }
            // 等待登录请求结束
            while (getInstance().getUserflag() == userFlag_LoginStart) {

            }

            GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {
                @Override
                public String onRequestStart() {

                    String url = NetWorkUrlTool.initUrl(mCurActivity,
                            "user/info?");
                    return url;
                }

                @Override
                public void onRequestFinish(Object obj) {
                    parseUserData((JSONObject) obj);
                    Log.d("leshibind", "游客登录");
                }

                @Override
                public void onRequestFailed(String msg) {
                    Toast.makeText(mCurActivity, msg, Toast.LENGTH_SHORT).show();

                }

                @Override
                public boolean getActivityRunnable() {
                    return true;
                }
            });
        }
    }

    /**
     * Starts a guest login and marks userflag as LoginStart. On success, app id 1006 fetches user
     * info separately; other apps parse the login reply directly. On failure the flags are reset,
     * init failure is reported, the message is stored as the bind message and shown through code
     * 5000, and the listener gets an empty gesture id.
     */
    public synchronized void requestLogin() {

        setUserflag(userFlag_LoginStart);
        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {
            @Override
            public String onRequestStart() {
                return NetWorkUrlTool.initUrl(mCurActivity,
                        "account/guestLogin?");
            }

            @Override
            public void onRequestFinish(Object obj) {
                // Must come before requestUserData, which waits while userflag is LoginStart and
                // would otherwise keep waiting for this very request.
                setUserflag(userFlag_loginFinish);
                if (appId == 1006) {
                    requestUserData();
                    Log.d("leshibind", "游客登录");
                } else {
                    parseUserData((JSONObject) obj);
                }

                setLockLogin(0);
            }

            @Override
            public void onRequestFailed(String msg) {
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);
                if (mListener != null) {
                    mListener.onSDKInitFailed();
                }
                Message message = new Message();
                message.obj = msg;
                message.what = 5000;
                IxnoNexCommon.this.setmBindMessage(msg);
                mPayHandler.sendMessage(message);
                if (mListener != null) {
                    mListener.getIxnonexGestureInfo("");
                    Log.d("leshibind", msg);
                }

            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });

    }

    public String getmBindMessage() {
        return mBindMessage;
    }

    public void setmBindMessage(String mBindMessage) {
        this.mBindMessage = mBindMessage;
    }

    /**
     * Counts requestUserData calls made while accountType is not "account".
     */
    private int thirdgestureLoginCount = 0;

    /**
     * Sends the same guest-login request as requestLogin but ignores its reply; success and
     * failure only clear userflag and lockLogin. On failure the error report joins the message,
     * requestStart, requestEnd and JSONFlag with "|".
     */
    public synchronized void requestThirdLogin() {
        setUserflag(userFlag_LoginStart);
        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {

            @Override
            public String onRequestStart() {
                String url = NetWorkUrlTool.initUrl(mCurActivity,
                        "account/guestLogin?");
                return url;
            }

            @Override
            public void onRequestFinish(Object obj) {
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);
            }

            @Override
            public void onRequestFailed(String failedMsg) {
                GSErrorTool.sendError(failedMsg + "|" + requestStart + "|" + requestEnd
                        + "|" + JSONFlag, getCurrentActivity());
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);

            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    // 过滤一些特殊字符
    public static String StringFilter(String str) {
        // Replaces each &, >, <, ' and " with a space, so length is preserved: "A&B<1>" becomes "A
        // B 1 ". str must be non-null.
        str = str.replace("&", " ");
        str = str.replace(">", " ");
        str = str.replace("<", " ");
        str = str.replace("'", " ");
        str = str.replace("\"", " ");
        return str;
    }

    /**
     * Tells the listener that payment is ending, destroys the third-party manager, clears the app
     * name, activity, pay channel and init flag, and drops the shared instance. A new getInstance
     * afterwards needs newInit again. The static sound tool is kept.
     */
    public synchronized void exit(Context paramContext) {
        if (inst != null) {
            if (inst.mListener != null) {
                inst.mListener.onExitPay();
            }

            if (mThirdManager != null) {
                mThirdManager.destroy();
            }

            inst.appName = null;
            inst.mCurActivity = null;
            inst.payChannel = null;
            inst.mIsInit = false;
            inst = null;
        }
    }

    /**
     * pay sdk 是否已经初始完成
     */
    public Boolean getSDKInitStatus() {
        // False before initSuccess and after exit, when inst is null.
        if (inst == null || !mIsInit) {
            return false;
        }
        return true;
    }

    private boolean JSONFlag = false;
    private long requestStart = 0;
    private long requestEnd = 0;

    /**
     * Parses the init reply: setSession stores the session and moves stateFlag to Request, which
     * ends the wait in getSession, and "product" becomes the catalogue. A reply without "session"
     * throws before setSession, so stateFlag stays at its old value and JSONFlag stays false.
     */
    public boolean onDeviceReportCompletedNew(JSONObject obj) {
        try {
            String session = obj.getString("session");
            setSession(session);
            mObjects = obj.getJSONObject("product");
            JSONFlag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void onExitPay() {
        if (mListener != null) {
            mListener.onExitPay();
        }
    }

    /**
     * Only a successful pull whose reply has code 0 stores data.balance; a failed pull, a non-zero
     * code or unparsable JSON all report 0 to the listener and leave the stored balance unchanged.
     * Example: {"code":0,"data":{"balance":120}} stores 120 and reports 120.
     */
    public void onPullBalanceCompleted(Boolean flag, String response) {
        if (flag) {

            try {
                JSONObject json = new JSONObject(response);
                int code = json.getInt("code");
                if (code == 0) {
                    JSONObject data = json.getJSONObject("data");
                    int balance = data.getInt("balance");
                    mUserData.setBalance(balance);

                    if (mListener != null) {
                        mListener.onBalanceUpdated(balance);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onBalanceUpdated(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onBalanceUpdated(0);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onBalanceUpdated(0);
            }
        }
    }

    /**
     * 获取用户信息
     */
    public AccountInfo getAccountInfo() {
        return mUserData;
    }

    /**
     * 获取用户余额
     */
    public int getAccountBalance() {
        return mUserData.getBalance();
    }

    /**
     * 获取APP ID
     */
    public int getAppId() {
        return appId;
    }

    /**
     * 获取APP name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 获取支付渠道
     */
    public String getPayChannel() {
        return payChannel;
    }

    public int getAppChannel() {
        return channel;
    }

    /**
     * Moving stateFlag to Request here is what releases any caller waiting in getSession.
     */
    public void setSession(String session) {
        mSession = session;
        setStateFlag(StateFlag_Request);
    }

    /**
     * While stateFlag is StateFlag_Init this waits, with loginCount set to 1, until setSession
     * changes the flag. Before any session arrives it returns the initial empty string.
     */
    public String getSession() {
        if (getInstance().getStateFlag() == StateFlag_Init) {
            loginCount = 1;
            while (getInstance().getStateFlag() == StateFlag_Init) {
            }
            loginCount = 0;
        }
        return mSession;
    }

    /**
     * 获取当前的Activity
     */
    public Activity getCurrentActivity() {
        return mCurActivity;
    }

    /**
     * 获取充值面额
     */
    public int getPrice() {
        return mPrice;
    }

    /**
     * 获取SoundPlay，并加载按键音效
     */
    public SoundPlay getSoundTool() {
        // Loads the sound only once and only while an activity is current, so before newInit this
        // returns null and playButtonMusic does nothing.
        if (mSoundTool == null && mCurActivity != null) {
            mSoundTool = new SoundPlay();
            mSoundTool.initSounds(mCurActivity);
            mSoundTool.loadSfx(mCurActivity, R.raw.button, 1);
        }
        return mSoundTool;
    }

    /**
     * 播放按键音效
     */
    public void playButtonMusic() {
        if (getSoundTool() != null) {
            // Plays the sound loaded above under id 1.
            mSoundTool.play(1, 0);
        }
    }

    public GSThirdManager getThirdManager() {
        return mThirdManager;
    }

    /**
     * 获取商品
     *
     * @param produName
     */
    public JSONObject getProduct(String produName) {
        JSONObject product = null;
        // mObjects is filled only by a successful init response; before that, as for a missing
        // product, this returns null and logs an error.
        if (mObjects != null && mObjects.has(produName)) {
            try {
                product = mObjects.getJSONObject(produName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            GSErrorTool.sendError("获取商品" + produName + "失败", mCurActivity);
        }
        return product;
    }

    /**
     * 判断是否是金币充值相关的商品
     *
     * @param produName
     */
    public boolean getProductIsGold(String produName) {
        // A missing product yields false with a toast, besides the error getProduct sends; a
        // product without "is_gold", or with a non-boolean value, also counts as not gold.
        boolean isGold = false;
        JSONObject json = getProduct(produName);
        if (json == null) {
            if (mCurActivity != null) {
                Toast.makeText(mCurActivity, "商品不存在", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (json.has("is_gold")) {
                try {
                    isGold = json.getBoolean("is_gold");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isGold;
    }

    /**
     * Returns "amount" as an int, or 0 when the product or field is missing or not an integer;
     * openPay compares this value with the balance.
     */
    public int getProductPrice(String produName) {
        int amount = 0;
        JSONObject json = getProduct(produName);
        if (json == null) {
            if (mCurActivity != null) {
                Toast.makeText(mCurActivity, "商品不存在", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (json.has("amount")) {
                try {
                    amount = json.getInt("amount");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return amount;
    }

    /**
     * Returns null when the product or its "third_product_id" is missing.
     */
    public String getThirdProductId(String produName) {
        String productId = null;
        JSONObject json = getProduct(produName);
        if (json == null) {
            if (mCurActivity != null) {
                Toast.makeText(mCurActivity, "商品不存在", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (json.has("third_product_id")) {
                try {
                    productId = json.getString("third_product_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return productId;
    }

    /**
     * Returns the catalogue display name, or null when the product or its "name" is missing.
     */
    public String getTypeProductName(String produName) {
        String name = null;
        JSONObject json = getProduct(produName);
        if (json == null) {
            if (mCurActivity != null) {
                Toast.makeText(mCurActivity, "商品不存在", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (json.has("name")) {
                try {
                    name = json.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return name;
    }

    /**
     * Ignores produName and returns the same fixed image URL for every product.
     */
    public String getProductURL(String produName) {
        String productUrl = "http://images.example/static/sdk_img/le.png";
        return productUrl;
    }

    /**
     * "tourist" gives an empty string, and "account" gives the saved "account" preference or an
     * empty string. Any other type, such as the empty type newInit sets, returns the previous
     * value, which starts as null.
     */
    public String getPhoneNum() {
        if (accountType.equals("tourist")) {
            mPhoneNum = "";
        } else {
            if (accountType.equals("account")) {
                String temp = GSPreferenceTool.getString(
                        getCurrentActivity(),
                        "account", "");
                if (temp.equals("")) {
                    mPhoneNum = "";
                } else {
                    mPhoneNum = temp;
                }

            }

        }

        return mPhoneNum;
    }

    public String getGameOrder_no() {
        return mGameOrder;
    }

    public String getProductName() {
        return mProductName;
    }

    /**
     * Looks the price up in the catalogue again for the product last passed to openPay, whereas
     * getPrice returns the value cached at that time.
     */
    public int getNowProductPrice() {
        return getProductPrice(IxnoNexCommon.getInstance().getProductName());
    }

    public String getProductEx() {
        return mProductEx;
    }

    public void finishPay() {
        if (mListener != null) {
            mListener.onExitPay();
        }
    }

    /**
     * Calls the listener without a null check, so a listener must be registered first; the same
     * holds for onInitSuccess and sendNetErrorMessage.
     */
    public void onInitFailed() {
        mListener.onSDKInitFailed();
    }

    public void onInitSuccess() {
        mListener.onSDKInitSuccess();
    }

    public int getLockLogin() {
        return lockLogin;
    }

    public void setLockLogin(int lockLogin) {
        this.lockLogin = lockLogin;
    }

    /**
     * Lets only one login run at a time. Example: with lockLogin 0 the call raises it to 1 and
     * proceeds; a second call before a callback resets it makes 2, shows "logging in" and shows
     * the stored bind message through code 5000; a third makes 3 and repeats only the 5000 message
     * and the empty gesture id.
     */
    public void openLogin(String type, IxnoNexLogin ixnoNexLogin) {
        int lockCount = getLockLogin();
        lockCount++;
        if (lockCount > 1) {
            if (lockCount == 2) {
                Toast.makeText(mCurActivity, "正在登录中", Toast.LENGTH_SHORT).show();
            }
            setLockLogin(lockCount);
            Message message = new Message();
            message.what = 5000;
            message.obj = getmBindMessage();
            mPayHandler.sendMessage(message);
            if (mListener != null) {
                mListener.getIxnonexGestureInfo("");
            }
        } else {
            setLockLogin(lockCount);
            //游客登陆
            mIxnoNexLogin = ixnoNexLogin;
            // A tourist login sends the guest-login request directly and records the account type.
            if (type.equals("tourist")) {
                accountType = "tourist";
                Log.d("leshibind", "游客登录");
                requestLogin();
            }

            // An "account" login is handed to the supplied IxnoNexLogin; with a null one nothing
            // starts, yet the lock stays taken.
            if (type.equals("account") && mIxnoNexLogin != null) {
                accountType = "account";
                mIxnoNexLogin.openLoging();
            }
        }

    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * 登录成功后回传账号信息
     *
     * @param account
     */
    public void youleLoginSuccess(IxnonexAccount account) {
        if (mListener != null) {

            mListener.getIxnonexInfo(account);
        }
    }

    /**
     * 第三方登陆成功
     *
     * @param name
     * @param uid
     */
    public void onThirdLoginSuccess(String name, String uid) {

        // Runs only with a listener registered. It stores the account for later device reports and
        // name lookups and passes the listener a separate copy with the same values; channel 1013
        // then also starts a guest login.
        if (mListener != null) {
            Log.d("ixnonex", "登陆成功");
            mThirdAccount = new LoginAccount(name, uid);
            mListener.onLoginSuccess(new LoginAccount(name, uid));
            if (channel == 1013) {
                requestThirdLogin();
            }
        }
    }

    public void onThirdLoginFailed(String failReason) {
        if (mListener != null) {
            // The stored account is built from the failure reason, so later reads of mThirdAccount
            // see this object rather than null.
            mThirdAccount = new LoginAccount(failReason);
            mListener.onLoginFailed();
        }

    }

    /**
     * 返回第三方用户信息
     */
    public LoginAccount getThirdUserInfo() {

        if (mThirdAccount != null)
            Log.d("youjou", "传值" + mThirdAccount.getName()
                    + mThirdAccount.getUId());

        return mThirdAccount;
    }

    /**
     * Gives a name only for an "account" login with a stored third-party account; otherwise the
     * empty string.
     */
    public String getThirdName() {
        String name = "";
        if (mThirdAccount != null && getAccountType().equals("account")) {
            name = mThirdAccount.getName();
        }
        return name;
    }

    public String getGesture() {
        return mGestureId;
    }

    public void addActivity(Activity acty) {
        mActivityList.add(acty);
    }

    public boolean getThirdFlag() {
        return mThirdFlag;
    }

    public void setThirdFlag(boolean flag) {
        mThirdFlag = flag;
    }

    /**
     * Finishes every listed activity whose class name equals name. Stepping i back after a removal
     * keeps the element that shifts into that slot: with [X, Y, Y] and name Y, index 1 is removed,
     * i returns to 1, and the second Y is removed as well.
     */
    public void deleteActivity(String name) {

        for (int i = 0; i < mActivityList.size(); i++) {
            if (mActivityList.get(i).getClass().getName().equals(name)) {
                mActivityList.get(i).finish();
                mActivityList.remove(i);
                i--;
            }
        }
    }

    /**
     * These lifecycle hooks forward to the manager stored by newInit, so newInit must run before
     * any of them.
     */
    public void doOnResume() {
        mThirdManager.Resume();
    }

    public void doOnPause() {
        mThirdManager.pause();
    }

    public void doOnDestory() {
        mThirdManager.destroy();
    }

    public void onThirdLoginOut() {
        mThirdManager.onThirdLoginOut();
    }

    public void sendNetErrorMessage(String msg) {
        mListener.getNetErrorMessage(msg);
    }

}
