/*
 * Defines five download states, each with a power-of-two integer code, and maps a stored integer
 * back to its state.
 */
package com.ixnonex.tvpay.common.download;

/**
 * 下载状态, 数值与系统 DownloadManager 的 STATUS_* 相同
 */
public enum DownloadStatus {
    STATUS_PENDING(1),
    STATUS_RUNNING(2),
    STATUS_PAUSED(4),
    STATUS_SUCCESSFUL(8),
    STATUS_FAILED(16);

    private final int statusCode;

    private DownloadStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** 由数值找回状态(读数据库用), 未知的数值当作失败 */
    static DownloadStatus fromCode(int code) {
        // Linear scan over values(): 8 returns STATUS_SUCCESSFUL, while 3 or 0 match no constant
        // and fall through to the last line.
        for (DownloadStatus status : values()) {
            if (status.statusCode == code) {
                return status;
            }
        }
        return STATUS_FAILED;
    }
}
