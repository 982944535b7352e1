/*
 * Logs a user in through a third-party account and can also bind that account. getAccount sends
 * the third-party id to account/thirdPartyLogin and reads user_id from the JSON reply. When the
 * app channel is 1011 and the account type is "tourist", it also starts checkBind. It then clears
 * the login lock and reports the login to IxnoNexCommon. checkBind sends the id to
 * user/bindThirdParty. It starts payment through the third manager and sets the bind flag only
 * when the reply's user_id matches the current user and the same channel and type test passes.
 */
package com.gs;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSThirdAccount {
    public static void getAccount(final String id, final Context context, final String name) {
        // With a null context nothing is sent and the login lock is left as it is.
        if (context != null) {
            // The context-free startRequest shows no progress dialog.
            GSRequestTool.startRequest(new GSRequestInterface() {

                @Override
                public void onRequestFinish(Object object) {
                    // A reply that is not a JSONObject is ignored, so the lock is not cleared and
                    // no login is reported.
                    if (object instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) object;
                        try {
                            // user_id must be an int; for example 42 becomes "42". If it is
                            // missing, the catch below skips clearing the lock and the success
                            // report.
                            String uid = String.valueOf(jsonObject.getInt("user_id"));
                            if (IxnoNexCommon.getInstance().getAppChannel() == 1011 && IxnoNexCommon.getInstance().getAccountType().equals("tourist")) {
                                checkBind(uid, context);
                                Log.d("leshibind", "开始绑定");
                            }
                            // The value is discarded; the call only requires a gold field, since a
                            // missing one throws and skips the login success.
                            jsonObject.getInt("gold");
                            // The lock is cleared before the success report.
                            IxnoNexCommon.getInstance().setLockLogin(0);
                            IxnoNexCommon.getInstance().onThirdLoginSuccess(name, uid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRequestFailed(String result) {
                    IxnoNexCommon.getInstance().setLockLogin(0);
                    // Shows the server text followed by the word for failure.
                    Toast.makeText(context, result + "失败", Toast.LENGTH_SHORT).show();

                }

                @Override
                public String onRequestStart() {
                    Map<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("third_user_id", id);
                    return NetWorkUrlTool.initUrl(context, "account/thirdPartyLogin?", hashMap);
                }

                @Override
                public boolean getActivityRunnable() {
                    return true;
                }
            });
        }
    }

    /**
     * Passing the context lets a GSActivity show its progress dialog during the bind request.
     */
    public static void checkBind(final String uid, final Context activity) {
        GSRequestTool.startRequest(activity, new GSRequestInterface() {

            @Override
            public void onRequestFinish(Object object) {
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        String currUid = String.valueOf(jsonObject.getInt("user_id"));
                        // The channel and type test is repeated at reply time, and the returned
                        // user_id must equal the current user id, compared as strings.
                        if (IxnoNexCommon.getInstance().getAppChannel() == 1011 && IxnoNexCommon.getInstance().getAccountType().equals("tourist") && IxnoNexCommon.getInstance().getUserId().equals(currUid)) {
                            Log.d("leshibind", "绑定完成");
                            // Starting payment creates an order through the manager's createOrder.
                            IxnoNexCommon.getInstance().getThirdManager().startPay();
                            IxnoNexCommon.getInstance().setmBindFlag(true);
                        } else {
                            // Any failed test, including a different user id, only shows a long
                            // toast saying the account is already bound and must be logged into to
                            // pay.
                            Toast.makeText(activity, "该乐视账号已经被绑定过，请登陆乐视账号进行支付", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures are ignored here; the wrapper callback still hides the dialog.
            @Override
            public void onRequestFailed(String result) {

            }

            @Override
            public String onRequestStart() {
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("third_user_id", uid);
                return NetWorkUrlTool.initUrl(activity, "user/bindThirdParty?", hashMap);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }
}
