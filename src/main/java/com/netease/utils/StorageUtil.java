/*
 * Reports the free bytes available on the filesystem that holds a path, and whether that exceeds a
 * required minimum.
 */
package com.netease.utils;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    public static boolean canStore(String path, long minFreeSpaceSize) {
        long freeSpaceSize = getFreeSpaceSize(path);
        // Strictly greater: free space equal to the minimum returns false.
        if (freeSpaceSize > minFreeSpaceSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取空闲空间大小
     *
     * @param path
     * @return 空闲空间大小，单位Byte
     */
    public static long getFreeSpaceSize(String path) {
        File f = new File(path);
        // A file path, or one that does not exist, is measured through its parent directory.
        if (!f.isDirectory()) {
            f = f.getParentFile();
        }

        StatFs fs = new StatFs(f.getPath());
        long blockSize, availableBlocks;
        // The long getters exist from API 18 and avoid the int range of the older ones.
        if (isVersionOrGreaterThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            blockSize = fs.getBlockSizeLong();
            availableBlocks = fs.getAvailableBlocksLong();
        } else {
            blockSize = fs.getBlockSize();
            availableBlocks = fs.getAvailableBlocks();
        }
        // For example, 4096-byte blocks × 1000 available blocks gives 4,096,000 bytes.
        return blockSize * availableBlocks;
    }

    private static boolean isVersionOrGreaterThan(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
