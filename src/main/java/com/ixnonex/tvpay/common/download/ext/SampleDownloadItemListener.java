/*
 * Abstract listener base that keeps a Context; subclasses must handle each progress update for a
 * DownloadAppItem.
 */
package com.ixnonex.tvpay.common.download.ext;

import android.content.Context;

/**
 * 下载项的监听器, 回调在主线程;
 * item 为 null 时表示下载已被删除(取消)
 */
public abstract class SampleDownloadItemListener {

    private final Context context;

    public SampleDownloadItemListener(Context context) {
        this.context = context;
    }

    public abstract void onDownloadProcessing(DownloadAppItem item);
}
