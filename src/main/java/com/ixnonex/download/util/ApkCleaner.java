/*
 * Deletes .apk files from the download subfolder on each writable mount point and in the internal
 * files folder. It uses the same subfolder name as DownloadConfiguration.
 */
package com.ixnonex.download.util;

import android.content.Context;
import android.util.Log;

import com.ixnonex.tvpay.common.download.DownloadConfiguration;

import java.io.File;

/**
 * 删除下载目录中的 apk 文件
 */
public class ApkCleaner {

    private static final String TAG = "ApkCleaner";

    private final Context mContext;

    public ApkCleaner(Context context) {
        mContext = context;
    }

    public void clean() {
        // Read at call time, because the static field can be changed.
        String sub = DownloadConfiguration.DESTINATION_SUB_PATH;
        for (DeviceHelper.MountPoint mountPoint : DeviceHelper.getWritableMountPoints(mContext)) {
            cleanFolder(new File(mountPoint.path, sub));
        }
        cleanFolder(new File(DeviceHelper.getInternalFolder(mContext), sub));
    }

    private void cleanFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, so such folders are
        // skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only direct children are checked; subfolders and files of other types are left
            // alone.
            if (file.isFile() && file.getName().endsWith(".apk")) {
                // A failed delete is only logged, not retried.
                boolean deleted = file.delete();
                Log.d(TAG, "delete " + file + " " + deleted);
            }
        }
    }
}
