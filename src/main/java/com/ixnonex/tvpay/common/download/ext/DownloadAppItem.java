/*
 * Holds the record of one app download. Request data is fixed at construction: url, game id,
 * title, destination, version, expected size and md5. Progress fields change through setters as
 * the download moves on. Until a setter runs, downloadId is -1 and status is STATUS_PENDING.
 */
package com.ixnonex.tvpay.common.download.ext;

import com.ixnonex.tvpay.common.download.DownloadStatus;

/**
 * 一个应用的下载项
 */
public class DownloadAppItem {

    /**
     * -1 means no id has been assigned yet; setDownloadId replaces it.
     */
    private long downloadId = -1;
    private final String url;
    private final String gameId;
    private final String title;
    private final String dest;
    private final String version;
    private final int versionInt;
    private final long totalBytes;
    private final String md5;
    /**
     * Bytes received so far, starting at 0; toString shows it against totalBytes, e.g.
     * "24576/49152".
     */
    private long currentBytes;
    /**
     * Each new item starts pending; setStatus is the only way the status changes.
     */
    private DownloadStatus status = DownloadStatus.STATUS_PENDING;
    /**
     * reason, saveName and packageName stay null until their setters run, so their getters return
     * null before that.
     */
    private String reason;
    private String saveName;
    private String packageName;

    /**
     * @param dest 以 "file://" 开头的保存位置, 新的下载项为 null, 由下载管理器分配
     */
    public DownloadAppItem(String url, String gameId, String title, String dest, String version,
            int versionInt, long totalBytes, String md5) {
        this.url = url;
        this.gameId = gameId;
        this.title = title;
        this.dest = dest;
        this.version = version;
        this.versionInt = versionInt;
        this.totalBytes = totalBytes;
        this.md5 = md5;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getTitle() {
        return title;
    }

    public String getDest() {
        return dest;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionInt() {
        return versionInt;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // ---------- 以下供 DownloadManagerHelper(另一个包)存取记录使用 ----------

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getSaveName() {
        return saveName;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // An item with no id assigned prints as e.g. "DownloadAppItem[-1, g1, STATUS_PENDING,
        // 0/49152]".
        return "DownloadAppItem[" + downloadId + ", " + gameId + ", " + status + ", "
                + currentBytes + "/" + totalBytes + "]";
    }
}
