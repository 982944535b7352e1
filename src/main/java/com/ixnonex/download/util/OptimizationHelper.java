/*
 * Frees memory by asking the system to kill the background processes of every package in the
 * running-process list except this app's own.
 */
package com.ixnonex.download.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 释放内存: 结束其他应用的后台进程
 */
public class OptimizationHelper {

    public static void killBackgroundProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Null means the system returned no list, so nothing is killed.
        if (processes == null) {
            return;
        }
        String self = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Processes without a package list are skipped.
            if (process.pkgList == null) {
                continue;
            }
            for (String pkg : process.pkgList) {
                if (!self.equals(pkg)) {
                    // A package shared by several processes is requested once for each process;
                    // the call needs the KILL_BACKGROUND_PROCESSES permission.
                    am.killBackgroundProcesses(pkg);
                }
            }
        }
    }
}
