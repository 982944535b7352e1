/*
 * Callback contract for SDK requests: the implementer supplies the URL, then receives either the
 * parsed data or a failure message, unless it reports that its screen no longer runs.
 */
package com.gs;

/**
 * SDK内所有请求的回调接口
 */
public interface GSRequestInterface {
    /**
     * 在后台线程调用，返回请求的URL
     */
    public String onRequestStart();

    /**
     * Receives the "data" object of a reply with code 0; it may be null.
     */
    public void onRequestFinish(Object object);

    public void onRequestFailed(String result);

    /**
     * Returning false suppresses both result callbacks.
     */
    public boolean getActivityRunnable();
}
