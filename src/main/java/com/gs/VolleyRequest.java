/*
 * Performs a GET for a JSON object with Volley and hands the result to GSRequest.handleResult.
 * Success and failure therefore reach the callback in the same shape as with GSRequest, but
 * without a toast.
 */
package com.gs;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * 用 Volley 发起的请求，结果与 GSRequest 同样分发
 */
public class VolleyRequest {
    private final Activity mActivity;
    private final GSRequestInterface mFace;

    public VolleyRequest(Activity activity, GSRequestInterface face) {
        mActivity = activity;
        mFace = face;
    }

    public void requstJSON() {
        // onRequestStart runs here on the caller's thread, unlike GSRequest, which calls it in the
        // background.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                mFace.onRequestStart(), (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The parsed object is turned back into text so that the shared parser can
                        // read code, data and msg.
                        GSRequest.handleResult(mFace, response.toString(), false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley error is passed on as null, which handleResult treats as a
                        // network failure.
                        GSRequest.handleResult(mFace, null, false);
                    }
                });
        // A new request queue is created on each call.
        Volley.newRequestQueue(mActivity).add(request);
    }
}
