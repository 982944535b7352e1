/*
 * Wraps a shared download manager and the package installer so that a Lua script or a Java
 * callback can request APK downloads, query them, and install, launch or remove apps, with each
 * outcome reported back as a JSON string. init stores the context and callback targets, picks a
 * storage folder and prunes stale records on background threads, and starts the manager. Later
 * calls that need the context throw if init has not run. Download progress flows from the manager
 * through one cached listener per app id into JsonMaker, then out to both the registered Lua
 * function and the Java callback. Install, file-load and download reports use that same pair of
 * channels, each with its own code.
 */
package com.ixnonex.download;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.common.install.PackageUtils;
import com.android.common.install.ShellUtils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FileListener;
import com.android.volley.toolbox.FileLoader;
import com.ixnonex.download.util.ApkCleaner;
import com.ixnonex.download.util.DeviceHelper;
import com.ixnonex.download.util.DeviceId;
import com.ixnonex.download.util.OptimizationHelper;
import com.ixnonex.luaj.LuaJInterface;
import com.ixnonex.tvpay.common.download.DownloadConfiguration;
import com.ixnonex.tvpay.common.download.DownloadManagerHelper;
import com.ixnonex.tvpay.common.download.DownloadStatus;
import com.ixnonex.tvpay.common.download.ext.DownloadAppItem;
import com.ixnonex.tvpay.common.download.ext.SampleDownloadItemListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载辅助类
 * 
 */
public class DownloadHelper {

    /**
     * Top-level folder name under each storage root. initDownloadFolder appends the host package
     * name and its hash to form the shared DESTINATION_SUB_PATH.
     */
    public static final String DOWNLOAD_SUB_PATH = "appdownload";

    /**
     * Integer codes passed to JavaCallbackInterface.onCallback, while the string tags below go
     * into the "tag" field of the JSON payload. Download, install and file-load reports use 100,
     * 102 and 104.
     */
    public static final int KEY_TAG_DOWNLOAD_INT = 100;//下载的code tag
    public static final int KEY_TAG_DOWNLOAD_LIST_INT = 101;
    public static final int KEY_TAG_INSTALL_INT = 102;
    public static final int KEY_TAG_APP_INT = 103;
    public static final int KEY_TAG_FILE_INT = 104;
    public static final String KEY_TAG_DOWNLOAD = "download";
    public static final String KEY_TAG_DOWNLOAD_LIST = "download_list";
    public static final String KEY_TAG_INSTALL = "install";
    public static final String KEY_TAG_APP = "app";
    public static final String KEY_TAG_FILE = "file";
    public static final String KEY_APP_ID = "app_id";
    /**
     * Field names inside the "content" object that JsonMaker builds for a download item.
     */
    public static final String KEY_DOWNLOAD_STATUS = "download_status",
            KEY_DOWNLOAD_STATUS_INT = "status_int",
            KEY_CURRENT_BYTES = "current_bytes";
    public static final String KEY_TOTAL_BYTES = "total_bytes";
    public static final String KEY_INSTALL_RESULT = "install_result";
    /**
     * Every payload has the shape {"tag": ..., "content": ...}, and these are its two outer keys.
     */
    public static final String KEY_1_TAG = "tag";
    public static final String KEY_1_CONTENT = "content";
    public static final String KEY_FILE_URL = "url";
    public static final String KEY_FILE_STATUS = "flag";
    public static final String KEY_PACKAGE_NAME = "package_name";
    /**
     * Key under which the Lua function id from registerDownloadReportMethod is stored in
     * luaMethodsMap.
     */
    private static final String FUNC_REPORT_STATUS = "reportStatus";
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static final String KEY_VERSION = "version",
            KEY_VERSION_INT = "version_int",
            KEY_DEST_PATH = "dest_path";
    /**
     * KEY_FIAL_REASON and KEY_INSTALL_FAIL_REASON hold the same string, so download failure
     * reasons and install codes share one JSON key.
     */
    public static final String KEY_FIAL_REASON = "fail_reason",
            KEY_FIAL_REASON_INT = "reason_int";
    public static final String KEY_INSTALL_FAIL_REASON = "fail_reason";
    /**
     * Codes written into the install payload: 1 for success and negatives for failure.
     * parseInstallCode maps the installer's own results into these, with -7 as the catch-all.
     */
    public static final int INSTALL_SUCCESS = 1;
    public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -2;
    public static final int INSTALL_FAILED_OLDER_SDK = -3;
    public static final int INSTALL_FAILED_MISSING_FEATURE = -4;
    public static final int INSTALL_FAILED_PERMISSION = -5;
    public static final int INSTALL_FAILED_FILE_NOT_EXIST = -6;
    public static final int INSTALL_FAILED_OTHER = -7;
    /**
     * Gates only the optional debug logs. The other log calls always run.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "DownloadHelper";

    /**
     * Set by init and read through getContext, which throws until init has run. The background
     * threads started in this class also read it.
     */
    private static Context sContext;

    /**
     * Callback targets. Either, both or neither may be set, and each report goes to whichever is
     * non-null when it is sent.
     */
    private static LuaJInterface sLuaJInterface;
    private static JavaCallbackInterface sJavaInterface;

    //15 days.
    public static long INVALID_INTERVAL = 1000 * 60 * 60 * 24 * 15;

    //下载的事件监听器
    private static Set<String> ignoredNotifiedAppIds = new HashSet<String>();
    /**
     * One listener per app id, created lazily by obtainDownloadListener so that repeated
     * registrations for the same download reuse a single instance. exit and removeDownloadListener
     * clear it.
     */
    public static Map<String, MySampleDownloadItemListener> downloadListeners = new HashMap<String, DownloadHelper.MySampleDownloadItemListener>();
    //存储注册的Lua方法
    private static Map<String, Integer> luaMethodsMap = new HashMap<String, Integer>();

    /**
     * Returned by the query methods in place of a JSON string when there is nothing to report.
     */
    public static String NULL = "";

    /**
     * 初始化，开启下载文件夹
     * 
     * @param context
     * @param luaInterface
     *            Registration of the LuaJInterface
     * @param javaInterface
     *            If not use LuaJ, you should register the JavaCallbackInterface
     */
    public static synchronized void init(Context context, LuaJInterface luaInterface, JavaCallbackInterface javaInterface) {
        // The context is stored before the worker thread starts, because initDownloadFolder and
        // removeInvalidFiles both call getContext.
        sContext = context;
        sLuaJInterface = luaInterface;
        sJavaInterface = javaInterface;
        // Without either interface, reports are only logged until one is registered later.
        if (sLuaJInterface == null && sJavaInterface == null) {
            Log.e(TAG, "LuaJInterface and JavaCallbackInterface both are null, you should call 'registerLuaJInterface' or 'registerJavaInterface' if you expect to get notified ");
        }
        // Folder selection and pruning touch storage, so they run off the caller's thread, and
        // removeInvalidFiles then starts a second thread of its own. Nothing here waits for either
        // thread to finish.
        new Thread() {
            @Override
            public void run() {
                initDownloadFolder();
                //查找失去时效,或者安装掉的数据
                removeInvalidFiles(null);
            }
        }.start();
        // The manager is started on the calling thread, in parallel with the folder setup above.
        DownloadManagerHelper helper = getDownloadManagerHelper();
        helper.start();
    }

    /**
     * 
     * 
     * @param context
     * @param javaInterface
     */
    public static synchronized void init(Context context, JavaCallbackInterface javaInterface) {
        init(context, null, javaInterface);
    }

    /**
     * 
     * @param context
     * @param luaInterface
     */
    public static synchronized void init(Context context, LuaJInterface luaInterface) {
        init(context, luaInterface, null);
    }

    /**
     * 
     * @param context
     */
    public static synchronized void init(Context context) {
        // With no interfaces, reports are only logged until registerLuaJInterface or
        // registerJavaInterface is called.
        init(context, null, null);
    }

    private static void initDownloadFolder() {
        String packageName = getContext().getPackageName();
        // Example: package "com.example.app" gives "appdownload/com.example.app.<absolute
        // hashCode>", so each host app gets its own subfolder under every storage root. removeData
        // later walks this same sub path.
        DownloadConfiguration.DESTINATION_SUB_PATH = DOWNLOAD_SUB_PATH + "/" + packageName + "." + Math.abs(packageName.hashCode());
        //查找到最大空间的文件夹
        String bestMatchsFolder = DeviceHelper.getBestMatchsFolder(getContext());
        // When no folder qualifies, the configuration's default root is left as it was.
        if (bestMatchsFolder == null) {
            Log.e(TAG, "No storge");
            //有异常....
        } else {
            if (DEBUG)
                Log.d(TAG, "bestMatchsFolder is " + bestMatchsFolder);
            DownloadConfiguration config = DownloadConfiguration.getInstance(getContext());
            config.setDefaultDestinationRootFolder(bestMatchsFolder);
        }
    }

    /**
     * Listener removal queries the manager and so still needs the context, which exit leaves set.
     * Clearing the report method and both interfaces means later reports are only logged. Pending
     * file loads are stopped last.
     */
    public static synchronized void exit() {
        unregisterDownloadReportMethod();
        unregisterLuaJInterface();
        unregisterJavaInterface();
        removeDownloadListener();
        ignoredNotifiedAppIds.clear();
        downloadListeners.clear();
        luaMethodsMap.clear();
        FileLoader fileLoader = FileLoader.getInstance();
        fileLoader.stopTasks();
    }

    public synchronized static void registerLuaJInterface(LuaJInterface luaInterface) {
        sLuaJInterface = luaInterface;
    }

    public synchronized static void registerJavaInterface(JavaCallbackInterface javaInterface) {
        sJavaInterface = javaInterface;
    }

    public synchronized static void unregisterLuaJInterface() {
        sLuaJInterface = null;
    }

    public synchronized static void unregisterJavaInterface() {
        sJavaInterface = null;
    }

    private synchronized static LuaJInterface getLuaJInterface() {
        return sLuaJInterface;
    }

    private synchronized static JavaCallbackInterface getJavaInterface() {
        return sJavaInterface;
    }

    /**
     * 获得Context
     */
    private synchronized static Context getContext() {
        // Methods that need the context reach this first, so calling them before init fails
        // immediately with this exception.
        if (sContext == null) {
            throw new RuntimeException("Context is null! Please call 'init' firstly!");
        }
        return sContext;
    }

    public static String getUniqueKey() {
        return DeviceId.getUniqueKey(getContext());
    }

    public static String getDeviceName() {
        return DeviceId.getDeviceName();
    }

    /**
     * Looks up the manager instance for the stored context on every call instead of caching it.
     */
    private static DownloadManagerHelper getDownloadManagerHelper() {
        Context context = getContext();
        return DownloadManagerHelper.getInstance(context);
    }

    /**
     * 根据错误代码
     * 
     * @param result
     * @return
     */
    private static int parseInstallCode(int result) {
        // Starts at INSTALL_FAILED_OTHER, so any installer result not listed falls through as -7.
        // For example, -4 becomes -2, and -5 or -1 become INSTALL_FAILED_ALREADY_EXISTS.
        int res = INSTALL_FAILED_OTHER;
        switch (result) {
            case -100:
                res = INSTALL_FAILED_PERMISSION;
                break;
            case -17:
                res = INSTALL_FAILED_MISSING_FEATURE;
                break;
            case -12:
                res = INSTALL_FAILED_OLDER_SDK;
                break;
            case -5:
            case -1:
                res = INSTALL_FAILED_ALREADY_EXISTS;
                break;
            case -4:
                res = INSTALL_FAILED_INSUFFICIENT_STORAGE;
                break;
        }
        return res;
    }
    /**
     * @param filepath
     */
    public static void installAppSilentlyByPath(final String filepath) {
        // Runs the install on a new thread and reports with the path and no app id. Unlike
        // installAppByPath there is no fallback to the interactive installer: any result other
        // than 1 is mapped by parseInstallCode and reported as a failure.
        new Thread() {
            public void run() {
                int result = PackageUtils.adbInstall(filepath);
                if (result == 1) {
                    reportInstallResult(null, filepath, true, INSTALL_SUCCESS);
                } else {
                    result = DownloadHelper.parseInstallCode(result);
                    reportInstallResult(null, filepath, false, result);
                }
            };
        }.start();
    }

    public static void startApp(String packageName) {
        final Context context = getContext();
        final PackageManager pm = context.getPackageManager();
        // getIntent yields null unless the package has exactly one launcher activity. In that case
        // nothing is started and nothing is reported.
        final Intent intent = getIntent(packageName, pm);
        if (intent == null) {
            return;
        }
        try {
            // startActivity is posted to the main looper, so this method returns before the launch
            // happens. The empty catch only covers the posting, not the launch inside run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
        }
    }

    private static Intent getIntent(String packageName, PackageManager pm) {
        Intent intent = null;
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        // Two or more launcher activities are treated like none, so the caller gets null.
        if (apps != null && apps.size() == 1) {
            ResolveInfo resolveInfo = apps.get(0);
            ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        return intent;
    }

    public static void uninstallApp(String packageName) {
        Context context = getContext();
        // Opens the system uninstall screen for the package. Its outcome is not reported through
        // the callbacks.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

    public static void cleanApks() {
        ApkCleaner apkCleaner = new ApkCleaner(getContext());
        apkCleaner.clean();
    }

    public static void killApps() {
        OptimizationHelper.killBackgroundProcesses(getContext());
    }

    /**
     * 安装app...
     * 
     * @param filepath
     *            以"file://", 或者 "/"开头的 uri,
     */
    public static void installAppByPath(String filepath) {
        if (filepath.startsWith("file://")) {
            filepath = Uri.parse(filepath).getPath();
        }
        // Widens access on the file and the directories above it first, so that another process
        // can read a file kept under /data/data.
        setPermission(filepath);
        // With root, a synchronous adbInstall runs on the caller's thread. If it returns anything
        // but 1, or there is no root, the code falls back to installAppNormallyByPath and does not
        // report the silent attempt's code.
        if (ShellUtils.checkRootPermission()) {
            //检查以下可否安装
            int result = PackageUtils.adbInstall(filepath);
            if (result == 1) {
                reportInstallResult(null, filepath, true, INSTALL_SUCCESS);
            } else {
                installAppNormallyByPath(filepath);
            }
        } else {
            installAppNormallyByPath(filepath);
        }
    }

    /**
     * 
     * @param filepath
     */
    @SuppressLint("NewApi")
    public static void setPermission(String filepath) {
        if (filepath.startsWith("file://")) {
            filepath = filepath.substring("file://".length());
        }
        File file = new File(filepath);
        // Paths outside /data/data are left untouched. Inside it, the file itself is made readable
        // by everyone first.
        if (file.getAbsolutePath().startsWith("/data/data")) {
            file.setReadable(true, false);
            String parent = null;
            // The base is the app's files or cache directory, whichever pattern matches first. The
            // greedy ".+" extends the match to the last "/files" or "/cache" in the path.
            String[] pattern = new String[] { "^/data/data/.+/files", "^/data/data/.+/cache" };
            for (String p : pattern) {
                Pattern compile = Pattern.compile(p);
                Matcher matcher = compile.matcher(filepath);
                if (matcher.find()) {
                    parent = matcher.group();
                    break;
                }
            }
            /*逐个目录授权*/
            if (parent != null) {//有匹配上
                // Example: "/data/data/com.a/files/apk/x.apk" gives parent ".../com.a/files" and
                // tokens ["apk", "x.apk"], and only "apk" is kept because the last token is the
                // file. Each kept directory below the base is walked in order and made readable
                // and executable by everyone and writable by its owner. The base directory itself
                // is not changed.
                String[] tokens = filepath.substring(parent.length() + 1).split("/");
                ArrayList<String> arrayList = new ArrayList<String>();
                for (int i = 0; i < tokens.length - 1; i++) {
                    arrayList.add(tokens[i]);
                }
                File f = null;
                for (int i = 0; i < arrayList.size(); i++) {
                    if (f == null)
                        f = new File(parent, arrayList.get(i));
                    else
                        f = new File(f.getAbsolutePath(), arrayList.get(i));

                    f.setReadable(true, false);
                    f.setWritable(true, true);
                    f.setExecutable(true, false);
                }
            }
        }

    }

    /**
     * Background variant of installAppByAppId with no fallback. The first stored record for the id
     * must be STATUS_SUCCESSFUL and pass checkFile; otherwise INSTALL_FAILED_FILE_NOT_EXIST is
     * reported.
     */
    public static void installAppSilentlyByAppId(final String appId) {
        new Thread() {
            public void run() {
                DownloadManagerHelper helper = getDownloadManagerHelper();
                List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
                int result = -1;
                if (apps != null) {
                    assert apps.size() == 1;
                    DownloadAppItem item = apps.get(0);
                    if (item.getStatus() == DownloadStatus.STATUS_SUCCESSFUL && checkFile(item)) {
                        // The record's destination is a URI, so only its path is passed to the
                        // installer.
                        result = PackageUtils.adbInstall(Uri.parse(item.getDest()).getPath());
                        if (result == 1) {
                            reportInstallResult(appId, null, true, INSTALL_SUCCESS);
                        } else {
                            result = DownloadHelper.parseInstallCode(result);
                            reportInstallResult(appId, null, false, result);
                        }
                    } else {
                        reportInstallResult(appId, null, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
                    }
                } else {
                    reportInstallResult(appId, null, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
                }
            };
        }.start();
    }

    /**
     * @param appId
     */
    public static void installAppByAppId(String appId) {
        // Runs on the caller's thread. A silent install is tried on the stored file, and if it
        // does not return 1, the interactive installer is used instead. That path reports only
        // when opening the file fails.
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
        int result = -1;
        if (apps != null) {
            assert apps.size() == 1;
            DownloadAppItem item = apps.get(0);
            if (item.getStatus() == DownloadStatus.STATUS_SUCCESSFUL && checkFile(item)) {
                result = PackageUtils.adbInstall(Uri.parse(item.getDest()).getPath());
                if (result == 1) {
                    reportInstallResult(appId, null, true, INSTALL_SUCCESS);
                } else {
                    installAppNormallyByPath(Uri.parse(item.getDest()).getPath());
                }
            } else {
                // Reached when the download is unfinished, or its file is missing or of the wrong
                // length. checkFile also deletes the record when the file is gone.
                reportInstallResult(appId, null, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
            }
        } else {
            reportInstallResult(appId, null, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
        }
    }

    /**
     * Skips both the root attempt and checkFile. Only the record's status is tested, so a finished
     * record is handed to the installer whatever the file's length.
     */
    public static void installAppNormallyByAppId(String appId) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
        if (apps != null && apps.get(0).getStatus() == DownloadStatus.STATUS_SUCCESSFUL) {
            assert apps.size() == 1;
            DownloadAppItem item = apps.get(0);
            installAppNormallyByPath(Uri.parse(item.getDest()).getPath());
        } else {
            reportInstallResult(appId, null, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
        }
    }

    /**
     * @param filepath
     */
    public static void installAppNormallyByPath(String filepath) {
        // The content resolver opens and closes a read descriptor only to probe readability. A
        // missing or unreadable file lands in the catch and is reported as
        // INSTALL_FAILED_FILE_NOT_EXIST. On success nothing is reported here, because the
        // interactive installer takes over.
        if (filepath.startsWith("file://")) {
            filepath = Uri.parse(filepath).getPath();
        }
        File file = new File(filepath);
        try {
            getContext().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r").close();
            setPermission(filepath);
            PackageUtils.installNormal(getContext(), file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("installAppNormallyByPath", String.format("installAppNormallyByPath error(%s)", filepath), e);
            reportInstallResult(null, filepath, false, DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST);
        }

    }

    /**
     * 注册状态通知的Lua方法
     * @param functionId
     */
    public static void registerDownloadReportMethod(int functionId) {
        // The id is stored under FUNC_REPORT_STATUS, and until this runs callLuaMethod only logs.
        // A later call replaces the earlier id.
        if (DEBUG)
            Log.d(TAG, String.format("registerDownloadReportMethod %s", functionId));
        registerLuaMethod(FUNC_REPORT_STATUS, functionId);
    }

    /**
     * 删除失效的下载文件与记录
     */
    public static void removeInvalidFiles(String appId) {
        // Returns at once. The scan and the deletion run on a background thread started by
        // removeInvalidDelayed.
        removeInvalidDelayed(appId);
    }

    /**
     * Sorts every stored download into paths to keep and record ids to drop. A record is dropped
     * when its path or id is null or its file is gone. A record for the given appId is kept only
     * while its versionInt is at least the host app's own versionCode. Every other record is kept
     * only while its file is younger than INVALID_INTERVAL. With a null appId, as from init, no id
     * matches, so every record goes through the age test.
     */
    private static void findInvalidData(String appId, ArrayList<String> pathsToKeep, ArrayList<Long> recordsToRemove) {
        Context context = getContext();

        String packageName = context.getPackageName();
        PackageInfo pack = loadPackageInfo(getContext().getPackageManager(), packageName);
        int versionCode = pack.versionCode;

        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryAllDownloads(context);
        if (apps != null) {
            for (DownloadAppItem app : apps) {
                String id = app.getGameId();
                String dest = app.getDest();
                String path = Uri.parse(dest).getPath();
                if (path != null && id != null) {
                    //文件不存在,则删除所有记录
                    if (!checkFileExist(path)) {
                        Log.d(TAG, String.format("path %s not exitst, remove %s", path, app.getTitle()));
                        recordsToRemove.add(app.getDownloadId());
                        continue;
                    }
                    if (!id.equals(appId)) {//id不相同
                        //文件已过期,删除所有记录
                        if (!checkFileValid(path)) {
                            Log.d(TAG, String.format("path %s is not valid, remove %s", path, app.getTitle()));
                            recordsToRemove.add(app.getDownloadId());
                            continue;
                        } else {
                            Log.d(TAG, String.format("path %s is valid, keep %s", path, app.getTitle()));
                            pathsToKeep.add(path);
                            continue; //文件保留
                        }
                    } else {//相同
                        // Example: with a host versionCode of 12, a stored versionInt of 12 or 13
                        // keeps the file, while 11 drops the record.
                        if (versionCode <= app.getVersionInt()) {
                            Log.d(TAG, String.format("app version is newer, keep %s", app.getTitle()));
                            //版本正常的,保留文件.
                            pathsToKeep.add(path);
                            continue;
                        } else {
                            Log.d(TAG, String.format("app version is old, remove %s", app.getTitle()));
                            //当前版本比数据库中的版本高, 说明版本已升级,删除所有下载记录.
                            recordsToRemove.add(app.getDownloadId());
                            continue;
                        }

                    }
                } else {
                    //数据有异常
                    Log.e("DownloadManager", String.format("path(%s) or id(%s) is null, remove %s. ", path, id, app.getTitle()));
                    recordsToRemove.add(app.getDownloadId());
                }
            }
        }

    }

    /**
     * Applies the same sorting as the appId overload, but a record counts as matching when its
     * package name equals the host app's package name.
     */
    private static void findInvalidData(ArrayList<String> pathsToKeep, ArrayList<Long> recordsToRemove) {
        Context context = getContext();

        String packageName = context.getPackageName();
        PackageInfo pack = loadPackageInfo(getContext().getPackageManager(), packageName);
        int versionCode = pack.versionCode;

        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryAllDownloads(context);
        if (apps != null) {
            for (DownloadAppItem app : apps) {
                String name = app.getPackageName();
                String dest = app.getDest();
                String path = Uri.parse(dest).getPath();
                if (path != null) {
                    //文件不存在,则删除所有记录
                    if (!checkFileExist(path)) {
                        recordsToRemove.add(app.getDownloadId());
                        continue;
                    }
                    if (!name.equals(packageName)) {//包名不相同
                        //文件已过期,删除所有记录
                        if (!checkFileValid(path)) {
                            recordsToRemove.add(app.getDownloadId());
                            continue;
                        } else {
                            pathsToKeep.add(path);
                            continue; //文件保留
                        }
                    } else {//相同
                        if (versionCode <= app.getVersionInt()) {
                            //版本正常的,保留文件.
                            pathsToKeep.add(path);
                            continue;
                        } else {
                            //当前版本比数据库中的版本高, 说明版本已升级,删除所有下载记录.
                            recordsToRemove.add(app.getDownloadId());
                            continue;
                        }

                    }
                } else {
                    //数据有异常
                    Log.e("DownloadManager", "Path is null" + app.getTitle());
                    recordsToRemove.add(app.getDownloadId());
                }
            }
        }

    }

    /**
     * Works in two passes, files first and then records. Under the sub path of each writable mount
     * point and of the internal folder, every entry whose name is not a substring of some kept
     * path is deleted. The walk recurses into directories that pass the filter.
     */
    private static void removeData(final ArrayList<String> pathsToKeep, final ArrayList<Long> recordsToRemove) {
        String sub = DownloadConfiguration.DESTINATION_SUB_PATH;
        List<DeviceHelper.MountPoint> writableMountPoints = DeviceHelper.getWritableMountPoints(getContext());
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The filter tests name containment, so a kept path also protects any entry whose
                // name appears anywhere inside it, including its folder names.
                Log.d(TAG, "accept pathsToKeep " + pathsToKeep);
                Log.d(TAG, "accept pathname " + pathname);
                for (String p : pathsToKeep) {
                    boolean contains = p.contains(pathname.getName());
                    if (contains) {
                        return false;
                    }
                }
                Log.d(TAG, "accept flag true");
                return true;
            }
        };
        for (DeviceHelper.MountPoint mountPoint : writableMountPoints) {
            File rootDir = new File(mountPoint.path, sub);
            // The closing delete in removeFile removes the root folder only once it is empty, so
            // any kept file leaves it in place.
            removeFile(rootDir.getAbsolutePath(), fileFilter);
        }
        File internalFolder = DeviceHelper.getInternalFolder(getContext());
        File rootDir = new File(internalFolder, sub);
        removeFile(rootDir.getAbsolutePath(), fileFilter);
        // Record removal comes after the file sweep and goes through the manager one id at a time.
        for (long id : recordsToRemove) {
            getDownloadManagerHelper().removeDownload(id);
        }
    }

    private static boolean checkFileValid(String path) {
        File file = new File(path);
        // A file stays valid while lastModified plus INVALID_INTERVAL (1,296,000,000 ms, or 15
        // days) is not in the past, so a file touched 16 days ago fails. A nonexistent file
        // reports lastModified 0 and fails as well, though callers check existence first.
        return file.lastModified() + INVALID_INTERVAL >= System.currentTimeMillis();
    }

    private static boolean checkFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static void unregisterDownloadReportMethod() {
        // Clearing every Lua function id means later reports reach only the Java callback.
        luaMethodsMap.clear();
    }

    /**
     * 判断对应的游戏是否已经存在
     * @param packageName
     * @return
     */
    public static String queryPackageInfo(String packageName) {
        // Returns the version name, version code and package name as JSON tagged "app", or NULL
        // when the package is not installed.
        PackageInfo app = loadPackageInfo(getContext().getPackageManager(), packageName);
        return app == null ? NULL : JsonMaker.generate(app);
    }

    /**
     * 获得当前磁盘的可用空间
     * 
     * @return
     */
    public static String getUsableSpace() {
        // Starts at -1, which is returned as "-1" when external storage is not mounted or the
        // query throws.
        long usableSpace = -1;
        try {
            String status = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(status)) {

                File path = Environment.getExternalStorageDirectory().getAbsoluteFile();

                usableSpace = DeviceHelper.getUsableSpace(path);
                if (DEBUG)
                    Log.i("DeviceUtil", "getUsableSpace(/) " + usableSpace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(usableSpace);
    }

    /**
     * 判断磁盘是否有足够的空间
     * @param str
     */
    public static boolean hasEnougthSpace(String str) {
        // A size string that does not parse as a long yields false. Otherwise the result is true
        // when getBestMatchsFolder finds a folder able to hold fsize bytes.
        long fsize = 0;
        try {
            fsize = Long.parseLong(str);
        } catch (Exception e) {
            return false;
        }
        String bestMatchsFolder = DeviceHelper.getBestMatchsFolder(getContext(), fsize);
        if (DEBUG)
            Log.d(TAG, "getBestMatchsFolder " + bestMatchsFolder + " for " + fsize);
        return bestMatchsFolder != null;
    }

    //Try to delete file;
    public static boolean removeFile(String fullName) {
        // Deletes depth-first, children before their directory, because File.delete only removes
        // empty directories. The return value reflects only the final delete of fullName itself.
        File file = new File(fullName);
        if (file.isDirectory() && file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null && files[i].isDirectory()) {
                        removeFile(files[i].getAbsolutePath());
                    } else {
                        files[i].delete();

                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Uses the same walk, but only entries the filter accepts are deleted or entered, and the
     * filter applies again at every level. A directory that still holds rejected entries stays
     * non-empty and survives its own delete.
     */
    public static boolean removeFile(String fullName, FileFilter filefilter) {
        File file = new File(fullName);
        if (file.isDirectory() && file.exists()) {
            File[] files = file.listFiles(filefilter);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null && files[i].isDirectory()) {
                        removeFile(files[i].getAbsolutePath(), filefilter);
                    } else {
                        files[i].delete();
                        Log.v("DownloadManager", "deleting  file " + files[i]);
                    }

                }
            }
        }
        return file.delete();
    }

    /**
     * Returns NULL when there is no record or checkFile rejects it. A finished record whose file
     * is missing is also deleted as a side effect of checkFile.
     */
    public static String queryDownload(String gameId) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(gameId);
        String queryDownload = NULL;
        if (apps != null) {
            assert apps.size() == 1;
            DownloadAppItem item = apps.get(0);
            queryDownload = checkFile(item) ? JsonMaker.generate(item) : NULL;
        }
        return queryDownload;
    }

    /**
     * Only finished downloads are checked, and any other status counts as valid. A finished record
     * is valid when its file exists and its length equals getTotalBytes. A missing file also
     * removes the record from the manager, while a size mismatch leaves the record in place.
     */
    private static boolean checkFile(DownloadAppItem item) {
        boolean valid = false;
        DownloadManagerHelper helper = getDownloadManagerHelper();
        String dest = item.getDest();
        String path = Uri.parse(dest).getPath();
        if (item.getStatus() == DownloadStatus.STATUS_SUCCESSFUL) {
            File file = new File(path);
            boolean exists = file.exists();
            if (!exists) {
                Log.e(TAG, String.format("checkFile file(%s) not exists", file));
                helper.removeDownload(item.getDownloadId());
                return valid;
            } else {
                long length = file.length();
                if (length != item.getTotalBytes()) {
                    Log.e(TAG, String.format("checkFile file(%s) size not matches", file));
                    return valid;
                } else {
                    valid = true;
                }
            }
        } else {
            return true;
        }
        return valid;
    }

    /**
     * 在子线程中查找无效数据 & 删除
     * @param appId 
     */
    private static void removeInvalidDelayed(final String appId) {
        new Thread() {
            public void run() {
                try {
                    // Both lists are filled by findInvalidData and then consumed by removeData on
                    // this same thread. Any exception ends the pass with a log entry and leaves in
                    // place whatever was already deleted.
                    ArrayList<String> pathsToKeep = new ArrayList<String>();
                    ArrayList<Long> recordsToRemove = new ArrayList<Long>();
                    findInvalidData(appId, pathsToKeep, recordsToRemove);
                    removeData(pathsToKeep, recordsToRemove);
                } catch (Exception e) {
                    Log.e(TAG, "Remove invalid data error", e);
                }
            };
        }.start();
    }

    /**
     * 查询全部的下载...
     * 
     * @return
     */
    public static String queryAllDownloads() {
        // Filters through checkFile, so finished records with missing files are deleted while this
        // runs. Returns a "download_list" JSON, or NULL when no item passes.
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryAllDownloads(getContext());
        if (apps != null) {
            List<DownloadAppItem> appsVaild = new ArrayList<DownloadAppItem>();
            for (DownloadAppItem item : apps) {
                if (checkFile(item)) {
                    appsVaild.add(item);
                }
            }
            return appsVaild.size() > 0 ? JsonMaker.generate(appsVaild) : NULL;
        }
        return NULL;
    }

    /**
     * 在时下的活动中添加任务;
     */
    public static void addDownloadListener() {
        // Reattaches the cached per-app listener to each download that can still change state,
        // meaning pending, running, paused or failed. Finished records get no listener.
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryAllDownloads(getContext());
        if (apps == null || apps.size() <= 0)
            return;
        for (DownloadAppItem app : apps) {
            if (app.getStatus() != DownloadStatus.STATUS_PENDING &&//
                    app.getStatus() != DownloadStatus.STATUS_RUNNING &&//
                    app.getStatus() != DownloadStatus.STATUS_PAUSED &&//
                    app.getStatus() != DownloadStatus.STATUS_FAILED) {
                continue;
            }
            helper.addDownloadItemListener(getContext(), app.getDownloadId(), obtainDownloadListener(app.getGameId()));
        }
    }

    /**
     * Detaches all listeners from every stored download before the cached instances are dropped,
     * so a later obtainDownloadListener builds fresh ones.
     */
    private synchronized static void removeDownloadListener() {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryAllDownloads(getContext());
        if (apps != null && apps.size() > 0) {
            for (DownloadAppItem app : apps) {
                helper.removeAllDownloadItemListener(getContext(), app.getDownloadId());
            }
        }
        downloadListeners.clear();
    }

    /**
     * 安装前,是否需要 下载的监听事件
     * @param appId
     */
    public static synchronized void ignoreDownloadProgress(String appId) {
        // Only pending and running progress reports are suppressed for this id, while paused,
        // finished and failed reports still go out. Ids stay in the set until exit clears it.
        ignoredNotifiedAppIds.add(appId);
    }

    public static synchronized boolean isIgnoredDownloadProgress(String appId) {
        return ignoredNotifiedAppIds.contains(appId);
    }

    /**
     * 在有id的基础上,若版本相同,且下载中,则不做处理, 
     * 若暂停, 已有,则重启. 
     * @param url
     * @param appId
     * @param version
     * @param versionInt
     * @param targetSize
     * @param desc
     */
    public static void sendDownloadRequest(String url, //
            String appId, String version, int versionInt, //
            int targetSize, String desc, String md5, String packageName) {
        // Reuses, resumes or replaces an existing record before starting a new download. Example
        // with a stored versionInt of 5: a request for 5 or lower that finds it paused adds the
        // listener and resumes, one that finds it running only adds the listener, and one that
        // finds it finished reports the stored item. A request for 6 removes the old record and
        // downloads afresh.
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> list = helper.queryDownloadForAppId(appId);
        List<DownloadAppItem> all = helper.queryAllDownloads(getContext());

        Log.d(TAG, String.format("sendDownloadRequest download data for (%s): %s ", appId, list));
        Log.d(TAG, String.format("sendDownloadRequest download data for all: %s ", all));

        if (list != null && list.size() != 0) {
            assert list.size() == 1;
            DownloadAppItem item = list.get(0);
            String dest = item.getDest();
            String path = Uri.parse(dest).getPath();
            // A record whose file has vanished is dropped, and control falls through to a fresh
            // download whatever its status was.
            if (!new File(path).exists()) {
                //文件不存在,删除下载记录
                helper.removeDownload(item.getDownloadId());
            } else {
                DownloadStatus status = item.getStatus();
                int versionIntInDb = item.getVersionInt();
                //比数据库中的小,且正在下载,报当前下载的进度.                
                if (versionIntInDb >= versionInt) {
                    switch (status) {
                        case STATUS_PENDING:
                        case STATUS_RUNNING:
                            Log.d(TAG, String.format("downloadAndUpdate status is [%s], so continue.", status));
                            //添加监听器
                            helper.addDownloadItemListener(getContext(), item.getDownloadId(), obtainDownloadListener(appId));
                            return;
                        case STATUS_PAUSED:
                        case STATUS_FAILED:
                            Log.d(TAG, String.format("downloadAndUpdate status is [%s]", status));
                            //添加监听器并继续下载
                            helper.addDownloadItemListener(getContext(), item.getDownloadId(), obtainDownloadListener(appId));
                            helper.resumeDownload(item.getDownloadId());
                            return;
                        case STATUS_SUCCESSFUL://已下载完成,发成功事件.
                            Log.d(TAG, "downloadAndUpdate status is STATUS_SUCCESSFUL, so remove download listener.");
                            // Listeners are detached and the finished item is reported directly,
                            // with no new download.
                            helper.removeAllDownloadItemListener(getContext(), item.getDownloadId());
                            String result = JsonMaker.generate(item);
                            reportDownloadStatus(result);
                            return;
                        // Any other status returns without downloading or reporting.
                        default://没有其他状态
                            return;
                    }
                } else {//版本小的,清空数据库与文件;
                    helper.removeDownload(item.getDownloadId());
                }
            }
        }
        //不存在/失败时,
        long downloadId = doDownload(url, appId, version, versionInt, targetSize, desc, md5, packageName);
        // A negative id means the manager did not accept the request. An item built from the
        // request arguments and marked failed is reported, and because its destination is null its
        // dest_path is "".
        if (downloadId < 0) {
            DownloadAppItem app = new DownloadAppItem(url, appId, desc, null, version, versionInt, targetSize, md5);
            app.setStatus(DownloadStatus.STATUS_FAILED);
            String arg = JsonMaker.generate(app);
            reportDownloadStatus(arg);
        }
    }

    /**
     * 下载文件
     * @param url
     * @param folder
     * @param force
     */
    public static void loadImage(String url, String folder, boolean force) {
        // Loads the file through the shared FileLoader. MyFileListener reports completion with the
        // tag "file".
        FileLoader fileLoader = FileLoader.getInstance();
        fileLoader.loadFile(url, folder, force, new MyFileListener(url));
    }

    static String[] urls = new String[] {
            "http://i2.sinaimg.cn/dy/2013/1225/U10074P1DT20131225200323.png",
    };

    /**
     * 
     */
    public static void testLoadImage() {
        // Loads each entry of urls into a fixed folder on external storage without forcing a
        // reload.
        String folder = Environment.getExternalStorageDirectory() + "/ixnonex/";
        for (String str : urls) {
            loadImage(str, folder, false);
        }
    }

    /**
     * 直接开始下载.
     * @param url
     * @param appId
     * @param version
     * @param versionInt
     * @param totalBytes
     * @param desc
     * @return
     */
    public static boolean download(String url, String appId, String version, int versionInt, //
            long totalBytes, String desc, String md5, String packageName) {
        // Starts a download without the existing-record checks that sendDownloadRequest makes.
        // Returns true when the manager gave back a non-negative id.
        long downloadId = doDownload(url, appId, version, versionInt, totalBytes, desc, md5, packageName);
        return downloadId > -1;
    }

    /**
     * 控制下载
     * @param ids
     */
    public static void pauseDownload(long... ids) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        helper.pauseDownload(ids);
    }

    /**
     * Acts on the first record returned for the app id. A missing record is only logged, and no
     * status is reported from here.
     */
    public static void pauseDownload(String appId) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
        if (apps == null) {
            Log.e(TAG, String.format("cann not pauseDownload for %s", appId));
        } else {
            assert apps.size() == 1;
            DownloadAppItem app = apps.get(0);
            pauseDownload(app.getDownloadId());
        }
    }

    /**
     * Same lookup as pauseDownload(String), but resumes the record's download instead.
     */
    public static void resumeDownload(String appId) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
        if (apps == null) {
            Log.e(TAG, String.format("can not resumeDownload for %s", appId));
        } else {
            assert apps.size() == 1;
            DownloadAppItem app = apps.get(0);
            getDownloadManagerHelper().resumeDownload(app.getDownloadId());
        }
    }

    /**
     * Same lookup as pauseDownload(String), but removes the record through the manager.
     */
    public static void removeDownload(String appId) {
        DownloadManagerHelper helper = getDownloadManagerHelper();
        List<DownloadAppItem> apps = helper.queryDownloadForAppId(appId);
        if (apps == null) {
            Log.e(TAG, String.format("cann not removeDownload for %s", appId));
        } else {
            assert apps.size() == 1;
            DownloadAppItem app = apps.get(0);
            getDownloadManagerHelper().removeDownload(app.getDownloadId());
        }
    }

    // --------------------PRIVATE METHOD-------------------------
    private synchronized static SampleDownloadItemListener obtainDownloadListener(String appId) {
        // Synchronized on the class, so concurrent callers for the same app id share one listener
        // instance.
        MySampleDownloadItemListener mySampleDownloadItemListener = downloadListeners.get(appId);
        if (mySampleDownloadItemListener == null) {
            mySampleDownloadItemListener = new MySampleDownloadItemListener(getContext(), appId);
            downloadListeners.put(appId, mySampleDownloadItemListener);
        }
        return mySampleDownloadItemListener;
    }

    private static long doDownload(String url, //
            String appId, String version, int versionInt, //
            long targetSize, String desc, String md5, String packageName) {
        // Builds the item with a null fourth argument and a save name from createSaveName, then
        // hands it to the manager with the cached listener for the app id. A negative returned id
        // means the manager did not accept it, which both callers check.
        DownloadAppItem item = new DownloadAppItem(url, appId, desc, null, version, versionInt, targetSize, md5);
        String saveName = createSaveName(url, version, versionInt, packageName);
        item.setSaveName(saveName);
        item.setPackageName(packageName);

        DownloadManagerHelper helper = getDownloadManagerHelper();
        long downloadId = helper.downloadApp(item, false, obtainDownloadListener(appId));
        return downloadId;
    }

    private static String createSaveName(String url, String version, int versionCode, String packageName) {
        int index = url.lastIndexOf('/') + 1;
        String fullName = url.substring(index);//
        String name, ext = "";
        if (fullName.contains(".")) {
            int i = fullName.lastIndexOf(".");
            name = fullName.substring(0, i);
            ext = fullName.substring(i + 1);
        } else {
            name = fullName;
        }
        // When a package name is given, the dot and extension are appended even if the segment had
        // no extension, which leaves a trailing dot.
        if (!TextUtils.isEmpty(packageName)) {
            name = packageName + "_" + version + "_" + versionCode + "." + ext;
        } else { //包名为空
            boolean matchJavaPackageName = matchJavaPackageName(name);
            if (matchJavaPackageName) {
                name = name + "_" + version + "_" + versionCode;
            } else {
                name = name + "_" + Math.abs(version.hashCode()) + "_" + Math.abs(String.valueOf(versionCode).hashCode());
            }
            if (!"".equals(ext)) {
                name = name + "." + ext;
            }
        }
        return name;
    }

    static boolean matchJavaPackageName(String target) {
        // Matches dot-separated identifiers made of letters, digits, "_" and "$", none starting
        // with a digit. The ^ and $ anchors make find() test the whole string, so "game" and "a.b"
        // match while "my-game" and "1x" do not.
        String JAVA_PACKAGE_NAME_PATTERN = "^([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*$";
        Pattern pc = Pattern.compile(JAVA_PACKAGE_NAME_PATTERN);
        Matcher matcher = pc.matcher(target);
        return matcher.find();
    }

    private static PackageInfo loadPackageInfo(PackageManager mPm, String packageName) {
        PackageInfo info = null;
        try {
            // Returns null instead of throwing when the package is not installed. queryPackageInfo
            // turns that null into NULL.
            info = mPm.getPackageInfo(packageName, //
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA |
                            PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return info;
    }

    /**
     * 注册调用得方法
     * @param funcKey
     * @param functionId
     */
    private synchronized static void registerLuaMethod(String funcKey, int functionId) {
        // A second registration under the same key replaces the first.
        luaMethodsMap.put(funcKey, functionId);
    }

    // ------------------HELPER METHOD:报告包含/事件等---------------
    private static void reportInstallResult(String appId, String filePath, boolean result, int installCode) {
        // Each report is sent to both channels, and each channel only logs when its target is
        // missing.
        String arg = JsonMaker.generateInstallStatus(appId, filePath, result, installCode);
        callLuaMethod(FUNC_REPORT_STATUS, arg);
        callJavaMethod(KEY_TAG_INSTALL_INT, arg);
    }

    private synchronized static void reportLoadFileStatus(String arg) {
        callLuaMethod(FUNC_REPORT_STATUS, arg);
        callJavaMethod(KEY_TAG_FILE_INT, arg);
    }

    private synchronized static void reportDownloadStatus(String arg) {
        callLuaMethod(FUNC_REPORT_STATUS, arg);
        callJavaMethod(KEY_TAG_DOWNLOAD_INT, arg);
    }

    /**
     * Called with the class lock held, so the Java callback runs while the other synchronized
     * helpers here are blocked.
     */
    private synchronized static void callJavaMethod(int code, String arg) {
        JavaCallbackInterface javaInterface = getJavaInterface();
        if (javaInterface != null) {
            javaInterface.onCallback(code, arg);
        } else {
            Log.e(TAG,
                    "JavaCallbackInterface is null, cannot call lua method, you should 'registerJavaInterface' first!");
        }
    }

    /**
     * @param functionName
     * @param arg
     */
    private synchronized static void callLuaMethod(String functionName, String arg) {

        // Needs both a registered function id and a LuaJInterface. If either is missing, the call
        // is logged and the report is dropped for Lua only.
        Integer functionId = luaMethodsMap.get(functionName);
        if (functionId == null)
            Log.e(TAG, String.format("Cannot find funcation id for %s", functionName));
        else {
            LuaJInterface luaJInterface = getLuaJInterface();
            if (luaJInterface != null) {
                luaJInterface.callLuaFunctionWithString(functionId, arg);
            } else {
                Log.e(TAG,
                        "LuaJInterface is null, cannot call lua method, you should 'registerLuaJInterface' first!");
            }
        }
    }

    /**
     * Builds the JSON strings handed to the callbacks, each wrapped as {"tag": ..., "content":
     * {...}}.
     */
    static class JsonMaker {

        public static String generate(DownloadAppItem app) {
            JSONObject root = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_VERSION, app.getVersion());
                jsonObject.put(KEY_VERSION_INT, app.getVersionInt());
                jsonObject.put(KEY_TOTAL_BYTES, app.getTotalBytes());
                jsonObject.put(KEY_CURRENT_BYTES, app.getCurrentBytes());
                jsonObject.put(KEY_APP_ID, app.getGameId());
                // An empty dest becomes "" instead of being parsed, so items that never got a
                // destination still serialize.
                if (!TextUtils.isEmpty(app.getDest()))
                    jsonObject.put(KEY_DEST_PATH, Uri.parse(app.getDest()).getPath());
                else
                    jsonObject.put(KEY_DEST_PATH, "");
                jsonObject.put(KEY_DOWNLOAD_STATUS, app.getStatus());
                jsonObject.put(KEY_DOWNLOAD_STATUS_INT, app.getStatus().getStatusCode());
                if (app.getReason() != null) {
                    jsonObject.put(KEY_FIAL_REASON, app.getReason());
                } else {
                    jsonObject.put(KEY_FIAL_REASON, "");
                }
                root.put(KEY_1_TAG, KEY_TAG_DOWNLOAD);
                root.put(KEY_1_CONTENT, jsonObject);
                // Every backslash is stripped from the output, which turns the library's escaped
                // slashes "\/" in paths back into "/". Any other backslash in the values is
                // removed as well.
                return root.toString().replace("\\", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static String generate(List<DownloadAppItem> apps) {
            JSONObject root = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (DownloadAppItem app : apps) {
                try {
                    // Each item is serialized and then re-parsed, so every list element keeps its
                    // own tag and content wrapper.
                    jsonArray.put(new JSONObject(generate(app)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                root.put(KEY_1_TAG, KEY_TAG_DOWNLOAD_LIST);
                root.put(KEY_1_CONTENT, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return root.toString();
        }

        public static String generate(PackageInfo app) {
            JSONObject root = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_VERSION, app.versionName);
                jsonObject.put(KEY_VERSION_INT, app.versionCode);
                jsonObject.put(KEY_PACKAGE_NAME, app.packageName);
                root.put(KEY_1_TAG, KEY_TAG_APP);
                root.put(KEY_1_CONTENT, jsonObject);
                return root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Describes a plain file load: the URL and whether it produced a file, tagged "file".
         */
        public static String generate(String url, boolean flag) {
            JSONObject root = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_FILE_URL, url);
                jsonObject.put(KEY_FILE_STATUS, flag);
                root.put(KEY_1_TAG, KEY_TAG_FILE);
                root.put(KEY_1_CONTENT, jsonObject);
                return root.toString().replace("\\", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static String generateInstallStatus(String appId, String filePath, boolean result, int installCode) {
            JSONObject root = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                // fail_reason carries installCode even on success, when it is 1. A null appId or
                // filePath leaves its key out, because the JSON library drops keys that are put
                // with null.
                jsonObject.put(KEY_INSTALL_RESULT, result);
                jsonObject.put(KEY_APP_ID, appId);
                jsonObject.put(KEY_DEST_PATH, filePath);
                jsonObject.put(KEY_FIAL_REASON, installCode);

                root.put(KEY_1_TAG, KEY_TAG_INSTALL);
                root.put(KEY_1_CONTENT, jsonObject);
                return root.toString().replace("\\", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On a JSON error this returns the partly built root, whereas the other builders
            // return null.
            return root.toString();
        }
    }

    /**
     * Local failure reasons, each carrying a Chinese message in msg.
     */
    public enum LocalFailReason {
        INVALID_URL("下载地址错误"), // 下载地址错误
        ALREADY_DOWNLOAD("已经在下载中"), // 已经在下载中
        INVALID_PARAMTER("非法参数"), // 非法参数
        SDCARD_NOT_READ("无法读取内存卡"), // 无法读取内存卡
        SDCARD_NO_SPACE("内存卡空间不足"); // 内存卡空间不足
        public final String msg;

        private LocalFailReason(String msg) {
            this.msg = msg;
        }
    }

    /**
     * SAMPLE：
     * 下载进行中
     */
    static class MySampleDownloadItemListener extends SampleDownloadItemListener {

        /**
         * Bound to one app id. Reports use the item the manager passes in, and the id is used only
         * for logging and the ignore check.
         */
        private String appId;

        /**
         * Time of the previous callback. It starts at -1, so the first logged interval is the
         * current time plus one.
         */
        long start = -1;

        /**
         * SampleDownloadItemListener的构造方法
         * @param context 上下文
         */
        public MySampleDownloadItemListener(Context context, String appId) {
            super(context);
            this.appId = appId;
        }

        @Override
        public void onDownloadProcessing(DownloadAppItem item) {
            // A null item is logged and not reported.
            if (item == null)
                Log.e(TAG, String.format("onDownloadProcessing-[item(%s) is null, maybe cancle download]", appId));
            else {
                long offtime = System.currentTimeMillis() - start;
                Log.d("reportProgress", String.format("onDownloadProcessing-[item(%s), %s, %s] ", item.getStatus(), item.getCurrentBytes(), offtime));
                start = System.currentTimeMillis();
                DownloadStatus status = item.getStatus();
                String result;
                switch (status) {
                    case STATUS_PENDING:
                    case STATUS_RUNNING:
                        // Pending and running updates are the only reports the ignore set can
                        // suppress.
                        if (!isIgnoredDownloadProgress(appId)) {
                            result = JsonMaker.generate(item);
                            reportDownloadStatus(result);
                        }
                        break;
                    case STATUS_PAUSED:
                        result = JsonMaker.generate(item);
                        reportDownloadStatus(result);
                        break;
                    case STATUS_SUCCESSFUL:
                        result = JsonMaker.generate(item);
                        reportDownloadStatus(result);
                        break;
                    case STATUS_FAILED:
                        result = JsonMaker.generate(item);
                        reportDownloadStatus(result);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 文件加载结果回调, 报告 url 与是否成功(flag)
     */
    static class MyFileListener implements FileListener {

        /**
         * URL this listener reports on. Each loadImage call creates its own instance.
         */
        String url;

        public MyFileListener(String url) {
            this.url = url;
            Log.d("DownloadHelper", "start loading " + url);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("DownloadHelper", "onErrorResponse " + url, error);
            String json = JsonMaker.generate(url, false);
            reportLoadFileStatus(json);
        }

        @Override
        public void onResponse(FileLoader.FileContainer response, boolean isImmediate) {
            Log.i(TAG, "onResponse " + url + " " + response + " isImmediate " + isImmediate);
            //忽略中间状态
            if (!isImmediate) {
                if (response.getFile() != null) {
                    String json = JsonMaker.generate(url, true);
                    reportLoadFileStatus(json);
                } else {
                    String json = JsonMaker.generate(url, false);
                    reportLoadFileStatus(json);
                }
            }
        }
    }
}
