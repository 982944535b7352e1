/*
 * Builds signed request URLs. getUrl turns a parameter map into a URL-encoded query string,
 * appends the current session as _session and ends with a _sign value that GetTokenUtils computes
 * from the same keys and values. The initUrl variants put the configured base URL and the action
 * in front of that query.
 */
package com.ixnonex.utils;

import android.content.Context;

import com.ixnonex.model.config;
import com.ixnonex.tvpay.IxnoNexCommon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetWorkUrlTool {
    private static final String tag = "GetNetWorkUrl";

    /**
     * Adds _session to the caller's map, so the map must be writable. Every value must be
     * non-null, because URLEncoder.encode throws on null.
     */
    public static String getUrl(Context context, Map<String, String> rawParams) {
        ArrayList<String> keys = new ArrayList<String>();

        for (String key : rawParams.keySet()) {
            keys.add(key);
        }
        String sessionString = IxnoNexCommon.getInstance().getSession();
        // The key list keeps the map's iteration order with _session always last, and that same
        // list is handed to the signer.
        keys.add("_session");
        rawParams.put("_session", sessionString);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            try {
                sb.append(keys.get(i)).append("=")
                        .append(URLEncoder.encode(rawParams.get(keys.get(i)), "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Each pair already ends with &, so the map {a=1} gives a=1&_session=...&_sign=....
        return sb.toString()
                + "_sign"
                + "="
                + GetTokenUtils.getTestToken(keys, rawParams);

    }

    public static String initUrl(Context context, String action,
                                 Map<String, String> rawParams) {
        // No ? is inserted here, so the action must end with one, as in pay/AlipayQRCode/request?.
        return config.reportDeviceUrl() + "api/" + action
                + NetWorkUrlTool.getUrl(context, rawParams);
    }

    public static String initUrlThird(Context context, String action,
                                      Map<String, String> rawParams) {
        return config.reportDeviceUrl() + action
                + NetWorkUrlTool.getUrl(context, rawParams);
    }

    public static String initUrl(Context context, String action) {
        Map<String, String> rawParams = new HashMap<String, String>();

        return initUrl(context, action, rawParams);
    }
}
