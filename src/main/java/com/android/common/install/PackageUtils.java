/*
 * Installs an apk either silently, by running pm install through su and turning its text output
 * into an integer code, or by handing the file to the system installer activity. adbInstall first
 * probes for root with ShellUtils, then runs the command with stderr merged into stdout, reads all
 * output, waits for the process, and passes the text to parseInstallOutput.
 */
package com.android.common.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装 apk: 以 root 执行 pm, 或交给系统安装器
 */
public class PackageUtils {

    private static final int INSTALL_SUCCEEDED = 1;
    /** 没有 root 权限 */
    private static final int INSTALL_FAILED_NO_ROOT = -100;
    /** 输出中没有可识别的结果 */
    private static final int INSTALL_FAILED_UNKNOWN = -1000000;

    /** pm 输出中的错误名与系统 PackageManager 的数值 */
    private static final String[] FAILURE_NAMES = {
            "INSTALL_FAILED_ALREADY_EXISTS",
            "INSTALL_FAILED_INSUFFICIENT_STORAGE",
            "INSTALL_FAILED_DUPLICATE_PACKAGE",
            "INSTALL_FAILED_OLDER_SDK",
            "INSTALL_FAILED_MISSING_FEATURE",
    };
    /**
     * FAILURE_NAMES and FAILURE_CODES are parallel arrays: the name at index i maps to the code at
     * index i, so both must keep the same length and order.
     */
    private static final int[] FAILURE_CODES = { -1, -4, -5, -12, -17 };

    /**
     * 以 root 执行 "pm install -r path"
     * 
     * @return 1 成功; 失败时为输出中 INSTALL_FAILED_* 的数值; -100 没有 root; 其他为 -1000000
     */
    public static int adbInstall(String path) {
        // Without root, su could not run pm, so -100 is returned before any install is attempted.
        if (!ShellUtils.checkRootPermission()) {
            return INSTALL_FAILED_NO_ROOT;
        }
        try {
            // "2>&1" merges pm's error stream into stdout, so failure names are captured by the
            // single read below.
            Process process = ShellUtils.runAsRoot("pm install -r " + path + " 2>&1");
            // Output is drained to end of stream before waitFor, so a full output pipe does not
            // stall pm while this thread waits.
            String output = ShellUtils.readAll(process.getInputStream());
            process.waitFor();
            return parseInstallOutput(output);
        } catch (Exception e) {
            // Any IOException or interruption ends in the unknown code instead of propagating.
            return INSTALL_FAILED_UNKNOWN;
        }
    }

    /** 由 pm 的输出得到结果 */
    static int parseInstallOutput(String output) {
        if (output == null) {
            return INSTALL_FAILED_UNKNOWN;
        }
        // "Success" is checked first, so output holding both it and a failure name counts as
        // success.
        if (output.contains("Success")) {
            return INSTALL_SUCCEEDED;
        }
        // Names are tried in array order and the first hit wins; e.g. output containing
        // INSTALL_FAILED_OLDER_SDK matches index 3 and returns -12.
        for (int i = 0; i < FAILURE_NAMES.length; i++) {
            if (output.contains(FAILURE_NAMES[i])) {
                return FAILURE_CODES[i];
            }
        }
        // Empty or unrecognised output ends here with -1000000, the same code as null.
        return INSTALL_FAILED_UNKNOWN;
    }

    /**
     * 打开系统安装器
     */
    public static void installNormal(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that is not an activity,
        // such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
