/*
 * Lazily opens one process-wide writable SQLiteDatabase from the application's DatabaseHelper
 * singleton, caching both helper and database in static fields. Each instance separately owns a
 * WrapperDatabase built from its own URI string. init only warms up the helper, getSQLiteDatabase
 * fills whichever cache is empty, and releaseAll clears both so the next call starts over.
 */
package com.cmcm.letter.data.database2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.UserInfo;

public class BaseManager {
	private static SQLiteOpenHelper sOpenHelper = null;
	private static SQLiteDatabase sDatabase = null;
	private WrapperDatabase wrapperDatabase = null;
	private String uriString;

	public BaseManager(String uriString) {
		this.uriString = uriString;
	}

	/**
	 * Returns false when the helper lookup throws, leaving any earlier helper in place.
	 */
	public static boolean init() {
		try {
            sOpenHelper =  DatabaseHelper.getInstance(BloodEyeApplication.getContext());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null only when the helper lookup throws; an exception from getWritableDatabase is
	 * not caught and reaches the caller.
	 */
	public static SQLiteDatabase getSQLiteDatabase() {
		SQLiteDatabase database = null;
		if (sDatabase != null) {
			database = sDatabase;
		} else {
			SQLiteOpenHelper helper = sOpenHelper;
			if (helper == null) {
				try {
                    helper =  DatabaseHelper.getInstance(BloodEyeApplication.getContext());
                    sOpenHelper = helper;
				} catch (Exception e) {
					return database;
				}
			}

			database = helper.getWritableDatabase();
			sDatabase = database;

		}
		return database;
	}

	/**
	 * Synchronized so callers on the same instance share one wrapper, created on first use from
	 * the stored URI string.
	 */
	public final synchronized WrapperDatabase getWrapperDatabase() {
		if (wrapperDatabase == null) {
			wrapperDatabase = new WrapperDatabase(BloodEyeApplication.getContext(),
					Uri.parse(uriString));
		}
		return wrapperDatabase;
	}

	/**
	 * Clears both caches, so the next getSQLiteDatabase looks up the helper again and reopens the
	 * database.
	 */
	public static void releaseAll() {
		sDatabase = null;
		sOpenHelper = null;
	}

	protected static boolean isValidUser(UserInfo userInfo) {
		return userInfo != null && !TextUtils.isEmpty(userInfo.userId);
	}
}
