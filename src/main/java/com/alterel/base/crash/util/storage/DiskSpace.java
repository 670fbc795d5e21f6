/*
 * Reports total and free bytes of the data partition by multiplying StatFs block counts by block
 * size, and returns null when the path is null or cannot be queried.
 */
package com.alterel.base.crash.util.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DiskSpace {
	
	public static StorageInfo getDataDirectorySpace() {
		return measureSpace(Environment.getDataDirectory());
	}
	
	private static StorageInfo measureSpace(File file)
	{
		if (file != null) {
			StatFs statFs = null;
			try {
				statFs = new StatFs(file.getPath());
			} catch (Exception e) {
				return null;
			}
			long blockCount = StatFsHelper.getAvailableBlockCount(statFs);
			long totalSize = StatFsHelper.getTotalBlockCount(statFs);
			long size = StatFsHelper.getBlockSizeCompat(statFs);
			StorageInfo storageInfo = new StorageInfo();
			storageInfo.totalSpace = size * totalSize;
			storageInfo.freeSpace = size * blockCount;
			// Free space is capped at total space; e.g. with 4096-byte blocks, 1000 total and 1200
			// available, free becomes 4,096,000 instead of 4,915,200.
			if (storageInfo.totalSpace < storageInfo.freeSpace) {
				storageInfo.freeSpace = storageInfo.totalSpace;
			}
			return storageInfo;
		}
		return null;
	}
}
