/*
 * Reports free and used space of the data partition as whole percentages computed from StatFs
 * block counts.
 */
package com.quadatix.rasascreenreader.untils;

import android.os.Environment;
import android.os.StatFs;

/**
 * ابزار ساده برای خواندن فضای ذخیره‌سازی داخلی دستگاه.
 */
public class StorageUtils {

    /**
     * درصد فضای آزاد.
     */
    public static int getFreeStoragePercent() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long totalBlocks = statFs.getBlockCountLong();
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        long total = totalBlocks * blockSize;
        long available = availableBlocks * blockSize;
        if (total <= 0) return 0;
        // Integer division truncates, so 24.9% free gives 24 and getUsedStoragePercent reports 76.
        // A zero total gives 0 free and 100 used.
        return (int) (available * 100 / total);
    }

    /**
     * درصد فضای استفاده شده.
     */
    public static int getUsedStoragePercent() {
        return 100 - getFreeStoragePercent();
    }
}
