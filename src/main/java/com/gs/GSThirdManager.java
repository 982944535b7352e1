/*
 * Base class for one payment channel. A subclass supplies pay() and getName(), and that name also
 * selects the server paths. startPay, or initSDKSuccess through a handler message, calls
 * createOrder, which asks pay/<name>/createOrder for an order. The reply's order_no and id are
 * kept in fields, and then pay() runs. The subclass reports a finished payment with
 * sendOrderResult, whose reply leads to the onPaySuccess or onPayFailed hooks, or it opens the
 * result screen with getResult. The other lifecycle hooks do nothing unless overridden.
 */
package com.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GSThirdManager {

    /**
     * Set only by a successful createOrderByName reply; before that getPraId gives "0" and
     * getOrder gives "".
     */
    private int mId;
    private String mOrder_no = "";
    /**
     * When true, getURL and getPrice return debug values instead of the normal host and price.
     */
    private static boolean SDKDEBUG = false;

    /**
     * 支付接口
     */
    protected abstract void pay();

    /**
     * 获取支付通道名称
     */
    public abstract String getName();

    public void destroy() {
    }

    /**
     * 初始化时登录
     *
     * @param context the context
     */
    public void init(Context context) {
        // Initialisation only logs in through IxnoNexCommon.
        IxnoNexCommon.getInstance().login(context);
    }

    /**
     * onResume时使用
     */
    public void Resume() {
    }

    public void startPay() {
        createOrder();
    }

    protected void initSDKSuccess() {
        // Posting instead of calling directly runs createOrder later, on the handler's thread.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 支付成功时调用
     */
    public void onPaySuccess() {

    }

    /**
     * 支付失败使用
     */
    public void onPayFailed() {

    }

    /**
     * 暂停使用
     */
    public void pause() {
    }

    /**
     * 账号注销
     */
    public void onThirdLoginOut() {
    }

    public void bindAccount() {
    }

    /**
     * Inserts getName() into a fixed callback path; the debug flag picks the host.
     */
    public String getURL() {
        if (SDKDEBUG) {
            return "http://203.0.113.10/paysdk/index.php/external/" + getName() + "/callback";
        }
        return "http://sdk.paygate.example/index.php/external/" + getName() + "/callback";
    }

    public Double getPrice() {
        if (SDKDEBUG) {
            return 0.01;
        }
        return Double.valueOf(IxnoNexCommon.getInstance().getPrice());
    }

    public int getPriceInt() {
        // Truncates toward zero, then raises to at least 1: 12.9 gives 12, and the debug price
        // 0.01 gives 0 and then 1.
        int price = (int) (getPrice() / 1);
        price = Math.max(1, price);
        return price;
    }

    public void openLogin() {

    }

    public Activity getCurActivity() {
        return IxnoNexCommon.getInstance().getCurrentActivity();
    }

    protected void createOrder() {
        createOrderByName(getName());
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this manager; only message 0 is acted on.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    createOrder();
                    break;
                }
            }
        }
    };

    public void createOrderByName(final String name) {
        // The activity is read once and used for the dialog, toasts and URL of this request.
        final Activity activity = getCurActivity();
        GSRequestTool.startRequest(activity, new GSRequestInterface() {

            @Override
            public void onRequestFinish(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    // order_no is stored before id. A reply with order_no but no id therefore
                    // updates mOrder_no, keeps the old mId and never reaches pay().
                    mOrder_no = jsonObject.getString("order_no");
                    mId = jsonObject.getInt("id");
                    Log.d("xioami321", "支付");
                    // pay() runs only after both fields are set, so getOrder and getPraId return
                    // this order inside it.
                    pay();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(String result) {
                // A failure to create the order only shows a toast; onPayFailed is not called.
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();

            }

            @Override
            public String onRequestStart() {
                Map<String, String> hashMap = new HashMap<String, String>();
                // Product, extra parameters and the game's own order number come from
                // IxnoNexCommon.
                hashMap.put("product_id", IxnoNexCommon.getInstance().getProductName());
                hashMap.put("extra_params", IxnoNexCommon.getInstance().getProductEx());
                hashMap.put("out_order_no", IxnoNexCommon.getInstance().getGameOrder_no());
                return NetWorkUrlTool.initUrl(activity, "pay/" + name + "/createOrder?", hashMap);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    /**
     * Send order result.
     *
     * @param order        the order
     * @param third_order_no 第三方支付渠道的订单号
     */
    public final void sendOrderResult(final String order, final String third_order_no) {
        final Activity activity = getCurActivity();
        GSRequestTool.startRequest(activity, new GSRequestInterface() {

            @Override
            public void onRequestFinish(Object object) {
                // Any non-null reply counts as success; its content is not examined.
                if (object != null) {
                    onPaySuccess();
                }

            }

            @Override
            public void onRequestFailed(String result) {
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                // The toast is shown before the subclass's failure hook runs.
                onPayFailed();
            }

            @Override
            public String onRequestStart() {
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("order_no", order);
                hashMap.put("third_order_no", third_order_no);
                // Status is always sent as "1".
                hashMap.put("status", "1");
                return NetWorkUrlTool.initUrl(activity, "pay/" + getName() + "/callback?", hashMap);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    /**
     * Gets result.
     *
     * @param order the order
     */
    public void getResult(String order) {

        Intent intent = new Intent();
        intent.setClass(getCurActivity(), HandlerResultThirdActivity.class);
        // The result screen receives the order number under the key order_no.
        intent.putExtra("order_no", order);

        getCurActivity().startActivity(intent);
    }

    /**
     * Gets pra id.
     *
     * @return the pra id
     */
    public String getPraId() {
        // Decimal text of the order id; for example 57 gives "57".
        return mId + "";
    }

    /**
     * Gets order.
     *
     * @return the order
     */
    public String getOrder() {
        return mOrder_no;
    }
}
