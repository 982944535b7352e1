/*
 * Keeps one configuration per application context, holding an optional root folder. The download
 * folder is that root, or the internal files folder when none is set, plus DESTINATION_SUB_PATH.
 * DownloadManagerHelper reads it when it creates each download, so a change affects only later
 * downloads.
 */
package com.ixnonex.tvpay.common.download;

import android.content.Context;

import com.ixnonex.download.util.DeviceHelper;

import java.io.File;

/**
 * 下载位置的配置: 文件保存在 <根目录>/<DESTINATION_SUB_PATH>/<保存名>
 */
public class DownloadConfiguration {

    /** 根目录下的子目录 */
    public static String DESTINATION_SUB_PATH = "appdownload";

    private static DownloadConfiguration sInstance;

    private final Context mContext;
    private String mRootFolder;

    private DownloadConfiguration(Context context) {
        mContext = context;
    }

    public static synchronized DownloadConfiguration getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the singleton, dropping any root folder set
        // earlier.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DownloadConfiguration(app);
        }
        return sInstance;
    }

    /**
     * 设置默认的根目录, 未设置时为内部存储(files)目录
     */
    public synchronized void setDefaultDestinationRootFolder(String folder) {
        mRootFolder = folder;
    }

    /** 下载文件所在的目录 */
    synchronized File getDestinationFolder() {
        // e.g. root /sdcard gives /sdcard/appdownload; with no root set, the files folder plus
        // appdownload is used.
        File root = mRootFolder != null ? new File(mRootFolder) : DeviceHelper.getInternalFolder(mContext);
        return new File(root, DESTINATION_SUB_PATH);
    }
}
