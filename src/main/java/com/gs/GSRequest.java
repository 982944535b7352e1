/*
 * Fetches a URL on AsyncTask's background thread and passes the JSON reply to handleResult on the
 * main thread; VolleyRequest uses handleResult too. The callback object supplies the URL and then
 * receives the data object when code is 0, or a message otherwise. It gets nothing once it reports
 * that its screen no longer runs.
 */
package com.gs;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台发起请求，主线程按 {"code":0,"data":{...}} / {"code":N,"msg":"..."} 分发结果
 */
public class GSRequest extends AsyncTask<GSRequestInterface, Void, String> {
    private static final String NET_ERROR = "网络连接失败";
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main thread.
     */
    private GSRequestInterface mFace;
    private boolean mEnableToast = false;

    public void setEnableToast(boolean enable) {
        mEnableToast = enable;
    }

    @Override
    protected String doInBackground(GSRequestInterface... faces) {
        // Only the first argument is used.
        mFace = faces[0];
        // onRequestStart 可能在 getSession() 中等待初始化结果，所以放在后台执行
        String url = mFace.onRequestStart();
        return RequestHelper.getRequest(url);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(mFace, result, mEnableToast);
    }

    /**
     * 解析服务器返回，GSRequest 与 VolleyRequest 共用
     */
    static void handleResult(GSRequestInterface face, String result, boolean toast) {
        // Checked first, so a screen that has stopped gets neither a toast nor a callback.
        if (!face.getActivityRunnable()) {
            return;
        }
        String failed;
        try {
            // Null becomes an empty string, which JSONObject rejects, so a failed fetch lands in
            // the network-error branch.
            JSONObject json = new JSONObject(result == null ? "" : result);
            // getInt throws when "code" is missing, which also counts as a network error; e.g.
            // {"code":3,"msg":"x"} fails with the message "x".
            if (json.getInt("code") == 0) {
                // data is null when the key is absent or does not hold an object.
                face.onRequestFinish(json.optJSONObject("data"));
                return;
            }
            // optString gives an empty string when msg is missing.
            failed = json.optString("msg");
        } catch (JSONException e) {
            failed = NET_ERROR;
        }
        if (toast) {
            Activity activity = IxnoNexCommon.getInstance().getCurrentActivity();
            if (activity != null) {
                Toast.makeText(activity, failed, Toast.LENGTH_SHORT).show();
            }
        }
        face.onRequestFailed(failed);
    }
}
