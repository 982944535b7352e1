package com.android.volley.toolbox;

import com.android.volley.Response;

/**
 * FileLoader 的结果回调; isImmediate 为 false 的 onResponse 是最终结果
 */
public interface FileListener extends Response.ErrorListener {
    /**
     * FileLoader always passes false, both for an existing file and for a finished download.
     */
    public void onResponse(FileLoader.FileContainer response, boolean isImmediate);
}
