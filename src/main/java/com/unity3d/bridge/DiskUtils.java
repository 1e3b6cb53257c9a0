/*
 * Reports how much free space the filesystem holding the given path offers, in mebibytes.
 */
package com.unity3d.bridge;

import android.os.StatFs;

public class DiskUtils {
    private static final long MEGABYTE = 1024L * 1024L;

    public static double availableSpace(String file) {
        StatFs stat = new StatFs(file);
        // Both factors become doubles before multiplying, so the product cannot overflow a long;
        // 2048 blocks of 4096 bytes gives 8.0.
        return (double) stat.getAvailableBlocksLong() * (double) stat.getBlockSizeLong() / MEGABYTE;
    }
}
