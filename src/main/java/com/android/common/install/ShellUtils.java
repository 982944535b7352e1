/*
 * Runs commands as root by starting su and writing the command text to its standard input. It also
 * offers a helper that drains a process's output and a check of whether su works at all.
 */
package com.android.common.install;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 通过 su 执行命令
 */
public class ShellUtils {

    /**
     * 是否能取得 root 权限: 用 su 执行一条无害的命令, 退出码为 0 即可
     */
    public static boolean checkRootPermission() {
        try {
            Process process = runAsRoot("echo root");
            // The output is drained before waitFor, so su cannot block on a full pipe.
            readAll(process.getInputStream());
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动 su, 在其标准输入写入命令与 "exit"
     */
    static Process runAsRoot(String command) throws IOException {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes(command + "\n");
        // The trailing exit ends the su shell after the command, so reading its output reaches end
        // of stream and waitFor returns.
        os.writeBytes("exit\n");
        os.flush();
        // Closing stdin tells su that no more input follows.
        os.close();
        return process;
    }

    /** 读完输出(直到进程关闭它) */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8 only after all are collected, so multi-byte characters
        // split across two 1024-byte reads stay intact.
        return out.toString("UTF-8");
    }
}
