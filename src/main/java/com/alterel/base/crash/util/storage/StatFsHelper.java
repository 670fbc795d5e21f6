/*
 * Reads the available block count, total block count and block size from a StatFs as longs. Below
 * API 18 it calls the int getters directly. From API 18 it looks up the long getters by reflection
 * and falls back to the int getters when the lookup or the call fails. DiskSpace multiplies these
 * results to get byte totals.
 */
package com.alterel.base.crash.util.storage;

import android.os.Build;
import android.os.StatFs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *	更准确的获取磁盘信息的类
 *
 */
public final class StatFsHelper {
	/**
	 * Returns the number of blocks free to the app, which DiskSpace turns into free bytes.
	 */
	public static long getAvailableBlockCount(StatFs statFs){
		long blockCount = 0L;
		// The long-returning getters exist only from JELLY_BEAN_MR2, so older releases use the int
		// value widened to long.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockCount = statFs.getAvailableBlocks();
		}else{
			Method method = null;
			try{
				// getMethod throws when the method is absent, so the catch leaves method null and
				// the int getter is used below.
				method = statFs.getClass().getMethod("getAvailableBlocksLong");
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}
			if(null == method){
				blockCount = statFs.getAvailableBlocks();
			}else{
				try {
					// The boxed Long is unboxed here; each caught reflective failure drops back to
					// the int getter.
					blockCount = (Long)method.invoke(statFs);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					blockCount = statFs.getAvailableBlocks();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					blockCount = statFs.getAvailableBlocks();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					blockCount = statFs.getAvailableBlocks();
				}
			}
		}

		return blockCount;
	}

	/**
	 * Same lookup and fallback as getAvailableBlockCount, applied to the total number of blocks on
	 * the volume.
	 */
	public static long getTotalBlockCount(StatFs statFs){
		long blockCount = 0;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockCount = statFs.getBlockCount();
		}else{
			Method method = null;
			try{
				method = statFs.getClass().getMethod("getBlockCountLong");
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}
			if(null == method){
				blockCount = statFs.getBlockCount();
			}else{
				try {
					blockCount = (Long)method.invoke(statFs);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					blockCount = statFs.getBlockCount();

				} catch (IllegalAccessException e) {
					e.printStackTrace();
					blockCount = statFs.getBlockCount();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					blockCount = statFs.getBlockCount();
				}
			}
		}

		return blockCount;
	}

	/**
	 * Same lookup and fallback, applied to the size of one block in bytes, which callers multiply
	 * the counts by.
	 */
	public static long getBlockSizeCompat(StatFs statFs){

		long blockSize = 0;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockSize = statFs.getBlockSize();
		}else{
			Method method = null;
			try{
				method = statFs.getClass().getMethod("getBlockSizeLong");
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}
			if(null == method){
				blockSize = statFs.getBlockSize();
			}else{
				try {
					blockSize = (Long)method.invoke(statFs);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					blockSize = statFs.getBlockSize();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					blockSize = statFs.getBlockSize();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					blockSize = statFs.getBlockSize();
				}
			}
		}

		return blockSize;

	}
}
