/*
 * Persists push messages in one SQLite table keyed by push id, holding each message's raw JSON.
 * saveMessage replaces any row with the same id; loadMessages fetches rows whose key equals the
 * given string and parses each one into a PushMessage. Both methods hold a shared static lock,
 * open the database themselves and close it before returning.
 */
package com.torrovex.push.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torrovex.push.push.pushapi.PushMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageDBHelper extends SQLiteOpenHelper {

	private static PushMessageDBHelper instance = null;
	private static Object lock = new Object();
	
	/**
	 * Returns null until the first call with a non-null context; later calls ignore their context.
	 */
	public static synchronized PushMessageDBHelper getInstance(Context mContext) {
		if ((instance == null) && (mContext != null)) {
			instance = new PushMessageDBHelper(mContext);
		}
		
		return instance;
	}
	
	private PushMessageDBHelper(Context mContext) {
		// Schema version 1. Raising it makes SQLiteOpenHelper call onUpgrade on existing
		// databases.
		super(mContext, "cm_push_message_db.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlCreate = "CREATE TABLE push_msg_table(push_id TEXT primary key, push_content TEXT);";
		
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CMPushLog.getInstance();
		new StringBuilder("PushMessageDbHelper -- onUpgrade oldVersion=").append(oldVersion).append(" newVersion=").append(newVersion);
		CMPushLog.initPushService();

		onCreate(db);
	}
	
	public final boolean saveMessage(PushMessage message) {	
		synchronized(lock) {
			SQLiteDatabase db = null;
			try {
				// A message without a pushid is not stored but still reports true; false only
				// comes from an exception.
				if ((message != null) && (!(TextUtils.isEmpty(message.getValue("pushid"))))) {
					db = getWritableDatabase();
				} else {
					return true;
				}
				
				if (db == null) {
					return true;
				}
				
				// Delete followed by insert gives replace semantics on the primary key, so saving
				// the same pushid twice keeps one row holding the latest rawJson.
				db.delete("push_msg_table", "push_id=?", new String[] {
					message.getValue("pushid")
				});
				db.execSQL("insert into push_msg_table(push_id, push_content) values(?,?)",
						new Object[] {
						message.getValue("pushid"),
						message.rawJson });
			} catch (Exception e) {
				return false;
			} finally {
				if (db != null) {
					db.close();
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Returns null for an empty appflag or on any exception, and an empty list when no row
	 * matches.
	 */
	public final List<PushMessage> loadMessages(String appflag) {
		if (TextUtils.isEmpty(appflag)) {
			return null;
		}

		synchronized(lock) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			List<PushMessage> list = null;
			
			try {
				db = getReadableDatabase();
				if (db == null) {
					return null;
				}
				
				cursor = db.query("push_msg_table", new String[] {
					"push_content"
				}, "push_id = ?", new String[] {
					appflag
				}, null, null, null);
				if (cursor != null) {
					list = new ArrayList<>();
					while (cursor.moveToNext()) {
						// Content is decoded with the platform default charset; null or
						// zero-length values are skipped.
						byte[] bytesMsg = cursor.getBlob(0);
						if (bytesMsg != null) {
							if (bytesMsg.length > 0) {
								String strMsg = new String(bytesMsg);
								PushMessage msg = new PushMessage();
								msg.parse(strMsg);
								
								list.add(msg);
							}
						}
					}
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (db != null) {
					db.close();
				}
				
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return list;
		}
	}
}
