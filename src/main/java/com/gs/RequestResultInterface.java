/*
 * Callback for a tracked result: success, failure, and whether the receiver is still running.
 */
package com.gs;

/**
 * GS结果处理回调接口
 */
public interface RequestResultInterface {
    public void onResult();

    public void onFailed();

    public boolean getActivityRunnable();
}
