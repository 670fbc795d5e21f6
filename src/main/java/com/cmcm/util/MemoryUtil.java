/*
 * Reports this process's total PSS through ActivityManager, and whether the data partition still
 * has at least 100 MiB free.
 */
package com.cmcm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import com.cmcm.BloodEyeApplication;

public class MemoryUtil {
    /**
     * K
     *
     * @return
     */
    public static int getTotalPss() {
        // The value stays 0 when the ActivityManager or the memory info is unavailable.
        int pssTotal = 0;
        ActivityManager am = (ActivityManager) BloodEyeApplication.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            Debug.MemoryInfo[] memInfoList = am.getProcessMemoryInfo(new int[]{Process.myPid()});
            if (memInfoList != null && memInfoList.length > 0) {
                pssTotal = memInfoList[0].getTotalPss();
            }

        }
        return pssTotal;
    }

    public static boolean isDataSpaceEnough() {
        //判断数据分区的可用空间是否足够
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = data.getBlockSize();
        // getAvailableBlocks returns an int, but multiplying it by the long block size widens the
        // product to long, so large partitions do not overflow.
        long availableSpaceInBytes = data.getAvailableBlocks() * blockSize;

        boolean isLeftMemEnough = true;
        // The threshold is 104857600 bytes. For example, 25000 free blocks of 4096 bytes give
        // 102400000, which is below it, so the method returns false.
        if (availableSpaceInBytes < 100 * 1024 * 1024) {
            isLeftMemEnough = false;
        }
        return isLeftMemEnough;
    }

}
