/*
 * Manages app downloads whose records live in a SQLite table, so start() can resume pending and
 * running downloads after a restart. Each active download has one Worker thread that asks for the
 * missing bytes with an HTTP Range header, appends to or rewrites the file, and records progress
 * and the final status. The worker map, the listener map and database access are guarded by the
 * instance lock. Workers take that lock briefly through save, finish, openOutput and write, and
 * check their stopped flag inside it, so pause or remove halts their file writes and status
 * updates. Each status change is read back from the table and posted to listeners on the main
 * thread.
 */
package com.ixnonex.tvpay.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ixnonex.tvpay.common.download.ext.DownloadAppItem;
import com.ixnonex.tvpay.common.download.ext.SampleDownloadItemListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用下载管理:
 * 记录保存在 SQLite(重启后仍在), 每个下载一个工作线程用 HttpURLConnection 下载, 支持断点续传;
 * 状态变化保存到记录, 并在主线程交给该下载项的监听器.
 */
public class DownloadManagerHelper {

    private static final String TAG = "DownloadManagerHelper";

    private static final String DB_NAME = "ixnonex_downloads.db";
    private static final String TABLE = "downloads";
    /**
     * These column names are shared by the schema in DbHelper.onCreate, newRecord and readItem;
     * onCreate runs only when the database file is first created.
     */
    private static final String COL_ID = "_id", COL_URL = "url", COL_GAME_ID = "game_id",
            COL_TITLE = "title", COL_DEST = "dest", COL_VERSION = "version",
            COL_VERSION_INT = "version_int", COL_TOTAL = "total_bytes", COL_CURRENT = "current_bytes",
            COL_STATUS = "status", COL_REASON = "reason", COL_MD5 = "md5", COL_PACKAGE = "package_name";

    /** 进度通知的最小间隔(毫秒) */
    private static final long PROGRESS_INTERVAL = 300;
    /**
     * 30 seconds, used as both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    private static DownloadManagerHelper sInstance;

    private final Context mContext;
    private final DbHelper mDb;
    /**
     * Listener callbacks are posted through this handler, so they run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Active workers by download id. An id is present from startWorker until stopWorker or finish
     * removes it, and while present it blocks a second worker for the same id.
     */
    private final Map<Long, Worker> mWorkers = new HashMap<Long, Worker>();
    /**
     * Listeners per download id; LinkedHashSet keeps registration order and ignores a listener
     * added twice.
     */
    private final Map<Long, Set<SampleDownloadItemListener>> mListeners = new HashMap<Long, Set<SampleDownloadItemListener>>();

    private DownloadManagerHelper(Context context) {
        mContext = context;
        mDb = new DbHelper(context);
    }

    public static synchronized DownloadManagerHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context closes the old instance's database before the singleton
        // is replaced.
        if (sInstance == null || sInstance.mContext != app) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new DownloadManagerHelper(app);
        }
        return sInstance;
    }

    /** 换了 Application(如测试中)时关闭旧的数据库 */
    private synchronized void close() {
        mDb.close();
    }

    /**
     * 继续上次运行留下的(等待中/下载中)下载
     */
    public synchronized void start() {
        // Only PENDING and RUNNING records get a worker, in id order; paused, failed and
        // successful ones are left as they are. e.g. a record still RUNNING after the process died
        // gets a new worker that resumes from the file's length.
        List<DownloadAppItem> items = query(COL_STATUS + "=? OR " + COL_STATUS + "=?",
                new String[] { code(DownloadStatus.STATUS_PENDING), code(DownloadStatus.STATUS_RUNNING) }, COL_ID);
        for (DownloadAppItem item : items) {
            startWorker(item.getDownloadId());
        }
    }

    /**
     * 新建一个下载, 文件保存在 DownloadConfiguration 的目录下, 名字为 item 的保存名
     * 
     * @param b DownloadHelper 总是传 false, 不作区分
     * @return 下载 id; 不能开始时为负数
     */
    public synchronized long downloadApp(DownloadAppItem item, boolean b, SampleDownloadItemListener listener) {
        // The folder is read on each call, so changing the configured root affects only downloads
        // created afterwards.
        File folder = DownloadConfiguration.getInstance(mContext).getDestinationFolder();
        File file = new File(folder, item.getSaveName());
        // The file is created or emptied first, so a new download never resumes from an older file
        // with the same name.
        if (!createEmptyFile(file)) {
            Log.e(TAG, "cannot create " + file);
            return -1;
        }
        // insert returns -1 on failure, and the empty file is then deleted so no stray file
        // remains.
        long id = mDb.getWritableDatabase().insert(TABLE, null, newRecord(item, file));
        if (id < 0) {
            file.delete();
            return -1;
        }
        item.setDownloadId(id);
        // The listener is registered before the worker starts, so it receives the worker's first
        // status update.
        addDownloadItemListener(mContext, id, listener);
        startWorker(id);
        return id;
    }

    /** 同一 app id 的下载, 新的在前; 没有时为 null */
    public synchronized List<DownloadAppItem> queryDownloadForAppId(String appId) {
        // The app id is matched against the game id column; newest first, because autoincrement
        // ids only grow.
        return nullIfEmpty(query(COL_GAME_ID + "=?", new String[] { appId }, COL_ID + " DESC"));
    }

    /** 全部下载; 没有时为 null */
    public synchronized List<DownloadAppItem> queryAllDownloads(Context context) {
        // The context argument is unused; the instance's own context is used.
        return nullIfEmpty(query(null, null, COL_ID));
    }

    public synchronized void pauseDownload(long... ids) {
        for (long id : ids) {
            // The worker's stopped flag is set first, so once this lock is released it can no
            // longer write bytes or save status; PAUSED then records the file's current length as
            // progress.
            stopWorker(id);
            DownloadAppItem item = query(id);
            // Only PENDING or RUNNING downloads become PAUSED; others keep their status, though
            // any worker is still stopped.
            if (item != null && (item.getStatus() == DownloadStatus.STATUS_PENDING
                    || item.getStatus() == DownloadStatus.STATUS_RUNNING)) {
                ContentValues values = statusValues(DownloadStatus.STATUS_PAUSED, fileOf(item).length());
                updateAndNotify(id, values);
            }
        }
    }

    public synchronized void resumeDownload(long id) {
        DownloadAppItem item = query(id);
        // Returns for unknown ids, downloads that already have a worker, and completed ones;
        // FAILED and PAUSED downloads restart and continue from the bytes on disk through the
        // Range request.
        if (item == null || mWorkers.containsKey(id) || item.getStatus() == DownloadStatus.STATUS_SUCCESSFUL) {
            return;
        }
        // Marked PENDING without notifying listeners; the worker's first save reports RUNNING.
        update(id, statusValues(DownloadStatus.STATUS_PENDING, fileOf(item).length()));
        startWorker(id);
    }

    /**
     * 停止下载, 删除文件与记录; 监听器收到 null
     */
    public synchronized void removeDownload(long id) {
        // The record is deleted before listeners are told, so they receive null instead of an
        // item.
        stopWorker(id);
        DownloadAppItem item = query(id);
        if (item != null) {
            fileOf(item).delete();
            mDb.getWritableDatabase().delete(TABLE, COL_ID + "=?", args(id));
        }
        // The listeners are detached here, so later notifications for this id find none.
        Set<SampleDownloadItemListener> listeners = mListeners.remove(id);
        if (listeners != null) {
            post(listeners, null);
        }
    }

    /**
     * The context is unused. A listener may be added for any id and hears only updates to that id.
     */
    public synchronized void addDownloadItemListener(Context context, long id, SampleDownloadItemListener listener) {
        Set<SampleDownloadItemListener> listeners = mListeners.get(id);
        if (listeners == null) {
            listeners = new LinkedHashSet<SampleDownloadItemListener>();
            mListeners.put(id, listeners);
        }
        listeners.add(listener);
    }

    public synchronized void removeAllDownloadItemListener(Context context, long id) {
        // Notifications already queued by updateAndNotify look up listeners only when they run, so
        // they reach none of the removed ones.
        mListeners.remove(id);
    }

    // ---------------- 工作线程 ----------------

    private void startWorker(long id) {
        // Every caller holds the instance lock, so the check and the put cannot interleave with
        // another start.
        if (!mWorkers.containsKey(id)) {
            Worker worker = new Worker(id);
            mWorkers.put(id, worker);
            worker.start();
        }
    }

    private void stopWorker(long id) {
        // This only sets a flag and does not interrupt the thread; a blocked read goes on until
        // data or the timeout arrives, and then write returns false.
        Worker worker = mWorkers.remove(id);
        if (worker != null) {
            worker.stopped = true;
        }
    }

    /** 任务未被停止时保存并通知 */
    private synchronized void save(Worker worker, ContentValues values) {
        // A stopped worker's progress is dropped, so a PAUSED record is not set back to RUNNING.
        if (!worker.stopped) {
            updateAndNotify(worker.id, values);
        }
    }

    /** 任务未被停止时保存最终状态并结束任务 */
    private synchronized void finish(Worker worker, DownloadStatus status, long current, String reason) {
        // Only the first finish for a worker takes effect, and a worker already stopped by pause
        // or remove records nothing. Removing it from the map lets resumeDownload start a new
        // worker.
        if (!worker.stopped) {
            mWorkers.remove(worker.id);
            worker.stopped = true;
            ContentValues values = statusValues(status, current);
            // A null reason clears any earlier failure text.
            values.put(COL_REASON, reason);
            updateAndNotify(worker.id, values);
        }
    }

    private synchronized OutputStream openOutput(Worker worker, File file, boolean append) throws IOException {
        // Returns null if the worker was stopped before the file was opened; append true continues
        // after the existing bytes, false truncates the file.
        if (worker.stopped) {
            return null;
        }
        file.getParentFile().mkdirs();
        return new FileOutputStream(file, append);
    }

    /** 在锁内写入, 停止(暂停/删除)之后不再写文件 */
    private synchronized boolean write(Worker worker, OutputStream out, byte[] buffer, int count) throws IOException {
        if (worker.stopped) {
            return false;
        }
        out.write(buffer, 0, count);
        return true;
    }

    /**
     * Lets the worker thread read the database under the same lock as every other caller.
     */
    private synchronized DownloadAppItem queryItem(long id) {
        return query(id);
    }

    /**
     * Thread for one download id; stopped is volatile because pause and remove set it from other
     * threads.
     */
    private class Worker extends Thread {
        final long id;
        volatile boolean stopped;

        Worker(long id) {
            super("download-" + id);
            this.id = id;
        }

        @Override
        public void run() {
            DownloadAppItem item = queryItem(id);
            // The record was deleted before the thread ran, so there is nothing to do.
            if (item == null) {
                return;
            }
            File file = fileOf(item);
            try {
                download(item, file);
            } catch (Exception e) {
                Log.e(TAG, "download " + id + " failed", e);
                // Some exceptions have no message, so the class name serves as the reason.
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
                // finish records FAILED only if the worker was not stopped, so an exception after
                // a pause leaves the record PAUSED.
                finish(this, DownloadStatus.STATUS_FAILED, file.length(), reason);
            }
        }

        private void download(DownloadAppItem item, File file) throws IOException {
            // The bytes already on disk form the resume point; e.g. 40000 bytes on disk send
            // "Range: bytes=40000-".
            long done = file.exists() ? file.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                // Any status other than 200 or 206 ends the download as FAILED, with a reason such
                // as "HTTP 404", keeping the current byte count.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    finish(this, DownloadStatus.STATUS_FAILED, done, "HTTP " + code);
                    return;
                }
                // 206 means the server honoured the range, so bytes are appended; 200 means the
                // whole body follows, so the file is rewritten from zero.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    done = 0; // 服务器从头发送, 重新下载
                }
                long total = item.getTotalBytes();
                // A total known from the item wins; otherwise it is the bytes already held plus
                // the remaining Content-Length, e.g. 40000 + 60000 = 100000. If neither is known,
                // the item's value is kept.
                if (total <= 0 && conn.getContentLength() >= 0) {
                    total = done + conn.getContentLength();
                }
                transfer(conn.getInputStream(), file, append, done, total);
            } finally {
                conn.disconnect();
            }
        }

        private void transfer(InputStream in, File file, boolean append, long done, long total) throws IOException {
            OutputStream out = openOutput(this, file, append);
            if (out == null) {
                // Stopped before the file was opened: the response stream is closed and nothing is
                // recorded.
                in.close();
                return;
            }
            try {
                // The first save marks the record RUNNING with the start offset and total, and
                // clears any earlier failure reason.
                ContentValues values = statusValues(DownloadStatus.STATUS_RUNNING, done);
                values.put(COL_TOTAL, total);
                values.putNull(COL_REASON);
                save(this, values);
                byte[] buffer = new byte[8192];
                // elapsedRealtime is monotonic, so wall-clock changes do not affect progress
                // throttling.
                long last = SystemClock.elapsedRealtime();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // false means pause or remove stopped this worker; it returns without a final
                    // status, and the finally block still closes both streams.
                    if (!write(this, out, buffer, n)) {
                        return;
                    }
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // Progress is saved at most once per 300 ms; e.g. a read 250 ms after the last
                    // save is not reported, one at 310 ms is.
                    if (now - last >= PROGRESS_INTERVAL) {
                        last = now;
                        save(this, statusValues(DownloadStatus.STATUS_RUNNING, done));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Completion is judged by comparing the file's length with total; e.g. total 100000
            // with length 100000 gives SUCCESSFUL, while 99000 gives FAILED with reason "size
            // 99000 != 100000".
            long length = file.length();
            if (length == total) {
                finish(this, DownloadStatus.STATUS_SUCCESSFUL, length, null);
            } else {
                finish(this, DownloadStatus.STATUS_FAILED, length, "size " + length + " != " + total);
            }
        }
    }

    // ---------------- 通知 ----------------

    /** 更新记录, 再把新的记录交给监听器(主线程) */
    private void updateAndNotify(final long id, ContentValues values) {
        // The record is read back after the update, so listeners get the whole stored state, not
        // only the changed columns.
        update(id, values);
        final DownloadAppItem item = query(id);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are looked up when the runnable runs, so those removed in the meantime
                // are skipped.
                for (SampleDownloadItemListener listener : listenersOf(id)) {
                    listener.onDownloadProcessing(item);
                }
            }
        });
    }

    /** 把 item 交给给定的监听器(主线程) */
    private void post(Collection<SampleDownloadItemListener> listeners, final DownloadAppItem item) {
        // The given listeners are copied when posting, so later changes to that collection do not
        // affect this delivery.
        final List<SampleDownloadItemListener> copy = new ArrayList<SampleDownloadItemListener>(listeners);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SampleDownloadItemListener listener : copy) {
                    listener.onDownloadProcessing(item);
                }
            }
        });
    }

    private synchronized List<SampleDownloadItemListener> listenersOf(long id) {
        Set<SampleDownloadItemListener> listeners = mListeners.get(id);
        if (listeners == null) {
            return Collections.emptyList();
        }
        // The copy is taken under the lock, so callbacks may add or remove listeners without
        // disturbing iteration.
        return new ArrayList<SampleDownloadItemListener>(listeners);
    }

    // ---------------- 数据库 ----------------

    private ContentValues newRecord(DownloadAppItem item, File file) {
        // New records start PENDING with 0 current bytes; dest is stored as a file: URI, which
        // fileOf turns back into a path.
        ContentValues values = statusValues(DownloadStatus.STATUS_PENDING, 0);
        values.put(COL_URL, item.getUrl());
        values.put(COL_GAME_ID, item.getGameId());
        values.put(COL_TITLE, item.getTitle());
        values.put(COL_DEST, Uri.fromFile(file).toString());
        values.put(COL_VERSION, item.getVersion());
        values.put(COL_VERSION_INT, item.getVersionInt());
        values.put(COL_TOTAL, item.getTotalBytes());
        values.put(COL_MD5, item.getMd5());
        values.put(COL_PACKAGE, item.getPackageName());
        return values;
    }

    private static ContentValues statusValues(DownloadStatus status, long current) {
        ContentValues values = new ContentValues();
        // The status is stored as its numeric code, and readItem maps it back with fromCode.
        values.put(COL_STATUS, status.getStatusCode());
        values.put(COL_CURRENT, current);
        return values;
    }

    private void update(long id, ContentValues values) {
        mDb.getWritableDatabase().update(TABLE, values, COL_ID + "=?", args(id));
    }

    private DownloadAppItem query(long id) {
        List<DownloadAppItem> items = query(COL_ID + "=?", args(id), null);
        // Ids are unique, so at most one row matches.
        return items.isEmpty() ? null : items.get(0);
    }

    private List<DownloadAppItem> query(String selection, String[] selectionArgs, String orderBy) {
        List<DownloadAppItem> items = new ArrayList<DownloadAppItem>();
        // Reads every column; a null orderBy leaves the order to the database.
        Cursor cursor = mDb.getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                items.add(readItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static DownloadAppItem readItem(Cursor c) {
        // Values are passed by position: url, game id, title, dest, version, version int, total
        // bytes, md5.
        DownloadAppItem item = new DownloadAppItem(text(c, COL_URL), text(c, COL_GAME_ID), text(c, COL_TITLE),
                text(c, COL_DEST), text(c, COL_VERSION), (int) number(c, COL_VERSION_INT),
                number(c, COL_TOTAL), text(c, COL_MD5));
        item.setDownloadId(number(c, COL_ID));
        item.setCurrentBytes(number(c, COL_CURRENT));
        item.setStatus(DownloadStatus.fromCode((int) number(c, COL_STATUS)));
        item.setReason(text(c, COL_REASON));
        item.setPackageName(text(c, COL_PACKAGE));
        return item;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the column does not exist.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static String[] args(long id) {
        return new String[] { String.valueOf(id) };
    }

    private static String code(DownloadStatus status) {
        return String.valueOf(status.getStatusCode());
    }

    private static List<DownloadAppItem> nullIfEmpty(List<DownloadAppItem> items) {
        // Callers get null instead of an empty list and must check for it.
        return items.isEmpty() ? null : items;
    }

    private static File fileOf(DownloadAppItem item) {
        // Parses the file: URI stored in dest back into a file path.
        return new File(Uri.parse(item.getDest()).getPath());
    }

    /** 建立空的目标文件(已有同名文件时清空), 使记录一开始就有文件 */
    private static boolean createEmptyFile(File file) {
        try {
            file.getParentFile().mkdirs();
            // Opening without append truncates an existing file to zero length; e.g. a leftover
            // partial download with the same name is emptied.
            new FileOutputStream(file).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Schema version 1.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids rising and never reused, which the newest-first ordering by
            // id depends on.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_URL + " TEXT, " + COL_GAME_ID + " TEXT, " + COL_TITLE + " TEXT, "
                    + COL_DEST + " TEXT, " + COL_VERSION + " TEXT, " + COL_VERSION_INT + " INTEGER, "
                    + COL_TOTAL + " INTEGER, " + COL_CURRENT + " INTEGER, " + COL_STATUS + " INTEGER, "
                    + COL_REASON + " TEXT, " + COL_MD5 + " TEXT, " + COL_PACKAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
