/*
 * Keeps one row per user id in the im_user table and reads and writes it through the content URI
 * passed to the base class, behind a lazily created shared instance. createTable builds the table
 * and a uid index directly on a SQLiteDatabase. queryUser, addUser and updateUser instead use the
 * WrapperDatabase from getWrapperDatabase, so their SQL runs in the content provider. addUser
 * calls queryUser first and skips the write when the stored row already matches. Otherwise it
 * deletes the old row and inserts a new one, while updateUser writes only the fields that carry a
 * value.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.ralviria.recordlib.service.util.LogHelper;

/**
 * Stores IM user info in the im_user table.
 */

public class IMUserManager extends BaseManager {

	/**
	 * volatile makes a thread that sees a non-null instance also see it fully constructed, which
	 * the double-checked locking below depends on.
	 */
	private static volatile IMUserManager instance;

	public static IMUserManager getInstance() {
		if (instance == null) {
			synchronized (IMUserManager.class) {
				// Checked again under the lock so two threads that both saw null do not create two
				// instances.
				if (instance == null)
					instance = new IMUserManager();
			}
		}
		return instance;
	}

	public IMUserManager() {
		// The base path has one segment; WrapperDatabase appends the table name as a second, and
		// the provider picks the database from the first segment, im_user.
		super("content://com.cmcm.letter.data.database2/im_user");
	}

	public static void createTable(SQLiteDatabase db) {
		// uid is UNIQUE, so inserting a second row for the same uid fails; addUser deletes the old
		// row first for that reason.
		String sql = "CREATE TABLE IF NOT EXISTS " + DataDef.getTableName(10)
						+ "("
						+ "_id integer primary key autoincrement,"                             //id
						+ "nickname" + " TEXT, "                                 //昵称
						+ "uid" + " TEXT UNIQUE, "                            //用户id
						+ "icon" + " integer, "                                    //用户头像
						+ "relation" + " integer, "                                //用户关系
						+ "user_type" + " integer, "                                //用户vip
						+ "level" + " integer"                                //用户等级
						+ ");";
		db.execSQL(sql);
		String indexSql = "CREATE INDEX IF NOT EXISTS index_uid ON " + DataDef.getTableName(10)
											+ "(" + "uid" + ")";
		db.execSQL(indexSql);
		String msg = "Create table " + DataDef.getTableName(10);
	}

	/**
	 * Returns null when there is no database, the id is empty, no row matches or the query throws.
	 * A null cursor from a failed query fails on getCount, lands in the catch, and also yields
	 * null.
	 */
	public final UserInfo queryUser(String user_id) {
		UserInfo userInfo = null;
		Cursor localCursor = null;
		WrapperDatabase db = getWrapperDatabase();
		if (db == null) {
			return userInfo;
		}
		if (TextUtils.isEmpty(user_id)) {
			return userInfo;
		}

		try {
			localCursor = db.query(
								   DataDef.getTableName(10), 
								   null,
								   "uid" + "=?",
								   new String[] { String.valueOf(user_id) },
								   null);

			if (localCursor.getCount() > 0 && localCursor.moveToFirst()) {
				UserInfo info = new UserInfo();
				// The id comes from the argument, not from the row; the row matched on it.
				info.userId = user_id;
				info.userNickName = localCursor.getString(localCursor.getColumnIndex("nickname"));
				info.vipType = localCursor.getInt(localCursor.getColumnIndex("user_type"));
				info.level = localCursor.getInt(localCursor.getColumnIndex("level"));
				info.icon = localCursor.getString(localCursor.getColumnIndex("icon"));
				info.relation = localCursor.getInt(localCursor.getColumnIndex("relation"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on the early return inside the try too, so the cursor is closed on every path.
			if (localCursor != null) {
				localCursor.close();
			}
		}
        return userInfo;
	}

	public final boolean addUser(UserInfo info) {
		String msg = "";
		if (info != null) {
			LogHelper.d("cmim_java", "用户表添加数据 " + info.toString());
		}
		WrapperDatabase db = getWrapperDatabase();
		// The -1 in the log marks a rejected argument or missing database; -2 below marks a failed
		// insert.
		if (db == null || info == null || TextUtils.isEmpty(info.userId)) {
		    msg = "用户表添加数据失败" + " -1 ";
			LogHelper.d("cmim_java", msg);
			return false;
		}

		UserInfo tmpInfo = queryUser(info.userId);
		if (tmpInfo != null) {
			// A stored null icon or nickname never counts as equal. For example, stored icon null
			// and new icon null gives same = false, so the row is deleted and rewritten.
			boolean same = tmpInfo.level == info.level
					&& tmpInfo.icon != null && tmpInfo.icon.equals(info.icon)
					&& tmpInfo.relation == info.relation
					&& tmpInfo.vipType == info.vipType
					&& tmpInfo.userNickName != null
					&& tmpInfo.userNickName.equals(info.userNickName);
			if (same) {
				return true;
			}
			
			// Changed user: remove the old row before inserting the new one
			String uid = info.userId;
			WrapperDatabase wdb = getWrapperDatabase();
			if (wdb != null) {
				// Without this delete the UNIQUE uid would make the insert below fail for an
				// existing user.
				wdb.delete(DataDef.getTableName(10),
						"uid" + "=?",
						new String[] { uid });
			}
		}
		try {
			ContentValues localContentValues = new ContentValues();

			localContentValues.put("icon", info.icon);
			localContentValues.put("nickname", info.userNickName);
			localContentValues.put("relation", info.relation);
			localContentValues.put("level", info.level);
			localContentValues.put("uid", info.userId);
			localContentValues.put("user_type", info.vipType);

			// WrapperDatabase.insert returns 1 only when the provider hands back a URI, which it
			// does only for a new row id above 0.
			if (db.insert(DataDef.getTableName(10),
					localContentValues) >= 1) {
				msg = "用户表添加数据成功 " + info;
				LogHelper.d("cmim_java", msg);
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		msg = "用户表添加数据失败" + " -2 ";
		LogHelper.d("cmim_java", msg);
        return false;
	}

	public final boolean updateUser(final UserInfo userInfo) {
		String msg = "";
		if (userInfo != null) {
		    LogHelper.d("cmim_java", "修改用户表 " + userInfo.toString());
		}
		WrapperDatabase db = getWrapperDatabase();
		if (db == null || userInfo == null) {
		    msg = "修改用户表失败" + " -1 ";
			LogHelper.d("cmim_java", msg);
			return false;
		}
		
		try {
			// Only non-empty fields and values other than -1 are updated
			ContentValues values = new ContentValues();
			// An empty string or -1 means keep the stored value. For example, relation = -1 with
			// level = 5 changes only level.
			if (!TextUtils.isEmpty(userInfo.icon)) {
				values.put("icon", userInfo.icon);
			}
			if (!TextUtils.isEmpty(userInfo.userNickName)) {
				values.put("nickname", userInfo.userNickName);
			}
			if (userInfo.relation != -1) {
				values.put("relation", userInfo.relation);
			}
			if (userInfo.vipType != -1) {
				values.put("user_type", userInfo.vipType);
			}
			if (userInfo.level != -1) {
				values.put("level", userInfo.level);
			}

			// The wrapper returns -1 on error and the provider returns 0 when no row has this uid;
			// both end as false.
			if (db.update(DataDef.getTableName(10),
					values, "uid" + "=?",
					new String[] { userInfo.userId }) > 0) {
				msg = "修改用户表成功 " + userInfo.toString();
				LogHelper.d("cmim_java", msg);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		msg = "修改用户表失败 -2 ";
		LogHelper.d("cmim_java", msg);
	    return false;
	}

}
