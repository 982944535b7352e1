/*
 * Callback that receives a numeric code and a string argument.
 */
package com.ixnonex.download;

/**
 * 不使用LuaJ时的回调接口
 */
public interface JavaCallbackInterface {
    public void onCallback(int code, String arg);
}
