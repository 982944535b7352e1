/*
 * Robolectric tests for the DownloadHelper bridge. A local HTTP server on a system-chosen port
 * serves a 48 KiB byte pattern. Before each test MainActivity is launched through AppTestBase, and
 * a callback parses every report into JSON. The tests drive downloads, queries, installs, app
 * start and removal, storage checks and image loading, then wait for the matching reports. The
 * server answers 404 for paths containing "missing", resumes from a Range start with 206, and
 * throttles "slow" paths so a pause can land mid-transfer.
 */
package com.ixnonex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixnonex.shidishui.cn.AppTestBase;
import com.ixnonex.shidishui.cn.MainActivity;
import com.ixnonex.tvpay.common.download.DownloadConfiguration;
import com.ixnonex.tvpay.common.download.DownloadManagerHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's download calls after MainActivity ran DownloadHelper.init, with files served by a
 * local HTTP server; reports are read where the game reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest extends AppTestBase {
    /**
     * 48 KiB; every served file has this length, and download() asserts each saved file matches
     * it.
     */
    private static final int SIZE = 48 * 1024;
    private static HttpServer files;
    private static String base;

    /** "tag" of each report, with its content, as the game's JavaCallbackInterface sees them. */
    private final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
    private MainActivity activity;

    @BeforeClass
    public static void serveFiles() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths containing "missing" get a 404 with no body (length -1), which the failure
            // test expects as "HTTP 404".
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = content();
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Only a start offset is read: "bytes=1024-" keeps the digits "1024", so from is
                // 1024.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
            }
            // A resume from 1024 answers 206 with 48128 bytes; without a Range the answer is 200
            // with all 49152.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 1 KiB chunks and flushes each one, so progress reaches the client step by
                // step.
                for (int i = from; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    // Slow paths sleep 15 ms per chunk, so the 48 chunks take at least about 0.7
                    // s, long enough to pause a running download.
                    if (path.contains("slow")) {
                        Thread.sleep(15);
                    }
                }
            } catch (Exception e) {
                // the client went away (paused)
            }
            exchange.close();
        });
        files.start();
        base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopFiles() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        files.stop(0);
    }

    private static byte[] content() {
        byte[] b = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Bytes repeat every 251 positions; the tests assert only the file length.
            b[i] = (byte) (i % 251);
        }
        return b;
    }

    @Before
    public void start() {
        // launch returns only after the pay SDK init has succeeded.
        activity = launch();
        // The download folder may be set after launch returns, so downloads wait until the
        // configured path is nested.
        waitFor(() -> DownloadConfiguration.DESTINATION_SUB_PATH.contains("/"));
        // Each report argument must be JSON; anything else raises AssertionError on the reporting
        // thread.
        DownloadHelper.registerJavaInterface(new JavaCallbackInterface() {
            @Override
            public void onCallback(int code, String arg) {
                try {
                    reports.add(new JSONObject(arg));
                } catch (Exception e) {
                    throw new AssertionError(arg, e);
                }
            }
        });
    }

    /** Waits for a report of that tag whose content has that status (null: any) and answers it. */
    private JSONObject await(final String tag, final String status) {
        // A one-element array lets the lambda hand the match out, because captured locals must be
        // effectively final.
        final JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject r : reports) {
                JSONObject c = r.optJSONObject("content");
                // With status null, the first report with that tag matches whatever its content.
                if (r.optString("tag").equals(tag) && (status == null || status.equals(c.optString("download_status")))) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        });
        // Clearing drops every collected report, so the next await waits only for later reports.
        reports.clear();
        return found[0];
    }

    private File download(String name, String appId, int versionInt) {
        // The version name is "1.<versionInt>" and the package is "com.example.<appId>";
        // ("game.apk", "g1", 2) sends version "1.2".
        DownloadHelper.sendDownloadRequest(base + name, appId, "1." + versionInt, versionInt, SIZE, "游戏", "", "com.example." + appId);
        JSONObject done = await("download", "STATUS_SUCCESSFUL");
        File file = new File(done.optString("dest_path"));
        // The dest_path from the success report must name a file of exactly SIZE bytes.
        assertEquals(SIZE, file.length());
        return file;
    }

    @Test
    public void downloadSavesTheFileAndReportsSuccess() {
        DownloadHelper.registerDownloadReportMethod(7);
        File file = download("game.apk", "g1", 1);
        assertTrue(file.getPath().contains(DownloadConfiguration.DESTINATION_SUB_PATH));
        // After a report method is registered, reports are also expected to appear under the
        // Cocos2dxLuaJavaBridge log tag.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").size() > 0);

        // The same finished version is reported at once; a newer one replaces it.
        DownloadHelper.sendDownloadRequest(base + "game.apk", "g1", "1.1", 1, SIZE, "游戏", "", "com.example.g1");
        // 8 is the DownloadStatus code of STATUS_SUCCESSFUL; a null status accepts the first
        // download report of any state.
        assertEquals(8, await("download", null).optInt("status_int"));
        File newer = download("game.apk", "g1", 2);
        // Downloading version 2 for the same app id must delete the version-1 file.
        assertFalse(file.exists());
        assertTrue(newer.exists());

        // Unlike sendDownloadRequest, download returns a boolean, which must be true here.
        assertTrue(DownloadHelper.download(base + "other.apk", "g2", "1.0", 1, SIZE, "游戏", "", "com.example.g2"));
        await("download", "STATUS_SUCCESSFUL");
    }

    @Test
    public void aFailingUrlReportsFailedWithAReason() {
        DownloadHelper.sendDownloadRequest(base + "missing.apk", "g3", "1.0", 1, SIZE, "游戏", "", "com.example.g3");
        JSONObject failed = await("download", "STATUS_FAILED");
        // The server's 404 surfaces as fail_reason "HTTP 404".
        assertEquals("HTTP 404", failed.optString("fail_reason"));
    }

    @Test
    public void pauseResumeAndRemoveByAppId() {
        DownloadHelper.sendDownloadRequest(base + "slow.apk", "g4", "1.0", 1, SIZE, "游戏", "", "com.example.g4");
        // The slow path keeps the download running long enough for a RUNNING report to arrive
        // before the pause.
        await("download", "STATUS_RUNNING");
        DownloadHelper.pauseDownload("g4");
        JSONObject paused = await("download", "STATUS_PAUSED");
        // Paused before all bytes arrived. After resuming, the file on disk must still be exactly
        // SIZE bytes.
        assertTrue(paused.optLong("current_bytes") < SIZE);
        DownloadHelper.resumeDownload("g4");
        JSONObject done = await("download", "STATUS_SUCCESSFUL");
        File file = new File(done.optString("dest_path"));
        assertEquals(SIZE, file.length());

        // Removal deletes the file and forgets the record, so the query then answers an empty
        // string.
        DownloadHelper.removeDownload("g4");
        assertFalse(file.exists());
        assertEquals("", DownloadHelper.queryDownload("g4"));
    }

    @Test
    public void queriesGiveTheJsonOrNothing() throws Exception {
        // Before any download, both queries return "" rather than empty JSON.
        assertEquals("", DownloadHelper.queryDownload("g5"));
        assertEquals("", DownloadHelper.queryAllDownloads());
        download("five.apk", "g5", 1);
        // A single query wraps one item under tag "download"; the list query wraps an array under
        // "download_list", which holds one entry here.
        JSONObject one = new JSONObject(DownloadHelper.queryDownload("g5"));
        assertEquals("download", one.getString("tag"));
        assertEquals("g5", one.getJSONObject("content").getString("app_id"));
        JSONObject all = new JSONObject(DownloadHelper.queryAllDownloads());
        assertEquals("download_list", all.getString("tag"));
        JSONArray list = all.getJSONArray("content");
        assertEquals(1, list.length());
    }

    @Test
    public void installReportsAMissingFileAndInstallsAPresentOne() throws Exception {
        DownloadHelper.installAppByAppId("nothing");
        // An app id with no download reports fail_reason INSTALL_FAILED_FILE_NOT_EXIST as an int.
        assertEquals(DownloadHelper.INSTALL_FAILED_FILE_NOT_EXIST, await("install", null).getInt("fail_reason"));

        File file = download("six.apk", "g6", 1);
        Application app = RuntimeEnvironment.getApplication();
        DownloadHelper.installAppNormallyByPath(file.getPath());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());

        // As root "pm" runs; where it fails or root is refused, the system installer starts.
        DownloadHelper.installAppByAppId("g6");
        // getNextStartedActivity gives null when nothing started; in that case the install report
        // decides.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next != null ? Intent.ACTION_VIEW.equals(next.getAction())
                : await("install", null).getBoolean("install_result"));
    }

    @Test
    public void otherAppsAreStartedRemovedAndLookedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // queryPackageInfo answers JSON tagged "app" for an installed package and "" for one that
        // is not installed.
        JSONObject self = new JSONObject(DownloadHelper.queryPackageInfo(app.getPackageName()));
        assertEquals("app", self.getString("tag"));
        assertEquals(app.getPackageName(), self.getJSONObject("content").getString("package_name"));
        assertEquals("", DownloadHelper.queryPackageInfo("com.example.absent"));

        DownloadHelper.startApp(app.getPackageName());
        // The start may happen after startApp returns, hence the wait before reading the launched
        // component.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        DownloadHelper.uninstallApp("com.example.g1");
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        // uninstallApp starts ACTION_DELETE with data "package:<name>".
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.g1", uninstall.getDataString());
    }

    @Test
    public void storageChecksAndCleaning() {
        // getUsableSpace answers a number as a string; it must parse and be nonzero.
        assertTrue(Long.parseLong(DownloadHelper.getUsableSpace()) != 0);
        // hasEnougthSpace parses its argument: 1024 fits, Long.MAX_VALUE does not, and a
        // non-number answers false instead of throwing.
        assertTrue(DownloadHelper.hasEnougthSpace("1024"));
        assertFalse(DownloadHelper.hasEnougthSpace(String.valueOf(Long.MAX_VALUE)));
        assertFalse(DownloadHelper.hasEnougthSpace("lots"));

        File kept = download("seven.apk", "g7", 1);
        File gone = download("eight.apk", "g8", 1);
        assertTrue(gone.delete());
        // After this call, the record whose file was deleted (g8) disappears, while g7 keeps both
        // its file and its record.
        DownloadHelper.removeInvalidFiles("g7");
        DownloadManagerHelper helper = DownloadManagerHelper.getInstance(activity);
        waitFor(() -> helper.queryDownloadForAppId("g8") == null);
        assertTrue(kept.exists());
        assertNotNull(helper.queryDownloadForAppId("g7"));

        // cleanApks removes g7's apk even though its record was kept.
        DownloadHelper.cleanApks();
        assertFalse(kept.exists());
    }

    @Test
    public void loadImageReportsTheFlag() throws Exception {
        String folder = activity.getCacheDir() + "/images/";
        // The image is saved under its URL's last path segment in the folder, and a report tagged
        // "file" carries a boolean flag.
        DownloadHelper.loadImage(base + "logo.png", folder, false);
        JSONObject loaded = await("file", null);
        assertTrue(loaded.getBoolean("flag"));
        assertEquals(SIZE, new File(folder, "logo.png").length());
        DownloadHelper.loadImage(base + "missing.png", folder, true);
        // A 404 gives flag false.
        assertFalse(await("file", null).getBoolean("flag"));
    }

    @Test
    public void deviceKillAndExit() {
        assertEquals(android.os.Build.MODEL, DownloadHelper.getDeviceName());
        // getUniqueKey must equal the id that OpenUDID_manager stored in "openudid_prefs".
        assertEquals(activity.getSharedPreferences("openudid_prefs", 0).getString("openudid", null),
                DownloadHelper.getUniqueKey());
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.example.other", 99, new String[] {"com.example.other"});
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 98, new String[] {activity.getPackageName()});
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow keeps the package last passed to killBackgroundProcesses. With this app
        // listed after the other one, "com.example.other" shows this app was skipped.
        shadowOf(am).setProcesses(Arrays.asList(other, self));
        DownloadHelper.killApps();
        assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());

        DownloadHelper.exit();
        DownloadHelper.installAppByAppId("nothing");
        // After exit, install calls no longer reach the registered callback.
        assertTrue(reports.isEmpty());
    }
}
