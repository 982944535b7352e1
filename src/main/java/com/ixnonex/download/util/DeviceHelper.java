/*
 * Finds storage locations: the writable external storage root, the internal files folder, and
 * whichever of those has the most usable space. ApkCleaner uses the same mount list and internal
 * folder.
 */
package com.ixnonex.download.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储位置相关的工具
 */
public class DeviceHelper {

    /** 一个可写的挂载点 */
    public static class MountPoint {
        /**
         * Absolute path of the mount root.
         */
        public String path;

        MountPoint(String path) {
            this.path = path;
        }
    }

    /**
     * 可用空间最大的可写目录(挂载点与内部存储目录中)
     */
    public static String getBestMatchsFolder(Context context) {
        // The candidates are the writable mount points, followed by the internal folder.
        List<String> folders = new ArrayList<String>();
        for (MountPoint mountPoint : getWritableMountPoints(context)) {
            folders.add(mountPoint.path);
        }
        File internal = getInternalFolder(context);
        if (internal != null) {
            folders.add(internal.getAbsolutePath());
        }
        String best = null;
        // Starting at -1 lets a folder with 0 usable bytes still be picked; because the comparison
        // is strict, a tie goes to the earlier folder, external storage.
        long bestSpace = -1;
        for (String folder : folders) {
            long space = getUsableSpace(new File(folder));
            if (space > bestSpace) {
                best = folder;
                bestSpace = space;
            }
        }
        // Null only when there are no candidates.
        return best;
    }

    /**
     * 有 size 字节可用空间的目录, 没有时为 null
     */
    public static String getBestMatchsFolder(Context context, long size) {
        String best = getBestMatchsFolder(context);
        // Only the roomiest folder is checked, since no other candidate has more space; e.g. with
        // 500 free bytes, a size of 600 gives null.
        if (best != null && getUsableSpace(new File(best)) >= size) {
            return best;
        }
        return null;
    }

    /**
     * 可写的挂载点: 已挂载且可写的外部存储
     */
    public static List<MountPoint> getWritableMountPoints(Context context) {
        List<MountPoint> points = new ArrayList<MountPoint>();
        // There is at most one mount point: the primary external storage, when it is mounted and
        // writable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && dir.canWrite()) {
                points.add(new MountPoint(dir.getAbsolutePath()));
            }
        }
        return points;
    }

    public static File getInternalFolder(Context context) {
        return context.getFilesDir();
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }
}
