/*
 * Downloads a URL through a private Volley queue that has no cache and writes the body to a file
 * named after the URL's last path segment inside the given folder. loadFile returns early when the
 * file already exists and force is false. Otherwise a FileRequest writes the bytes while Volley
 * parses the response and hands a FileContainer to the listener. Every request is tagged with the
 * singleton, so stopTasks cancels all of them together.
 */
package com.android.volley.toolbox;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把 url 的内容下载保存为 <folder>/<url 的最后一段>
 */
public class FileLoader {

    /**
     * Created lazily under the class lock; its queue is started once and is not stopped here.
     */
    private static FileLoader sInstance;

    private final RequestQueue mQueue;

    private FileLoader() {
        // NoCache, together with setShouldCache(false) below, sends every request to the network.
        mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mQueue.start();
    }

    public static synchronized FileLoader getInstance() {
        if (sInstance == null) {
            sInstance = new FileLoader();
        }
        return sInstance;
    }

    /**
     * @param force 为 false 时已存在的文件直接返回
     */
    public void loadFile(String url, String folder, boolean force, FileListener listener) {
        File file = new File(folder, Uri.parse(url).getLastPathSegment());
        if (file.exists() && !force) {
            // An existing file is reported at once on the caller's thread, with isImmediate false,
            // so the listener treats it as final.
            listener.onResponse(new FileContainer(file), false);
            return;
        }
        FileRequest request = new FileRequest(url, file, listener);
        request.setShouldCache(false);
        // Tagging with this loader lets stopTasks cancel every request it started in one call.
        request.setTag(this);
        mQueue.add(request);
    }

    /** 取消全部请求 */
    public void stopTasks() {
        mQueue.cancelAll(this);
    }

    /** 加载结果 */
    public static class FileContainer {
        private final File mFile;

        FileContainer(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }

        @Override
        public String toString() {
            return "FileContainer[" + mFile + "]";
        }
    }

    /** GET 请求, 响应内容写入文件 */
    private static class FileRequest extends Request<File> {
        private final File mFile;
        private final FileListener mListener;

        FileRequest(String url, File file, FileListener listener) {
            // The listener also serves as Volley's error listener, since FileListener extends
            // Response.ErrorListener.
            super(Method.GET, url, listener);
            mFile = file;
            mListener = listener;
        }

        @Override
        protected Response<File> parseNetworkResponse(NetworkResponse response) {
            try {
                // Saving happens inside parseNetworkResponse, so the file is written on Volley's
                // network thread, not the main thread.
                save(response.data);
                // The cache entry is null because responses are never cached.
                return Response.success(mFile, null);
            } catch (IOException e) {
                // A write failure becomes a VolleyError, which reaches the listener's
                // onErrorResponse.
                return Response.error(new VolleyError(e));
            }
        }

        private void save(byte[] data) throws IOException {
            File parent = mFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is ignored; if the folder still does not exist, the
                // FileOutputStream constructor throws and the request fails.
                parent.mkdirs();
            }
            // The stream opens in overwrite mode, so a forced reload replaces the old content.
            FileOutputStream out = new FileOutputStream(mFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }

        @Override
        protected void deliverResponse(File file) {
            // Runs on Volley's delivery thread, which is the main thread for a queue built with
            // this constructor; isImmediate is always false.
            mListener.onResponse(new FileContainer(file), false);
        }
    }
}
