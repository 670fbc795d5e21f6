/*
 * Content provider that maps each request URI to one SQLite database and one table. The first path
 * segment selects a manager whose database is fetched on every call, and the last segment is the
 * table name. Query, insert, update and delete run on that database. Writes that change rows
 * notify observers of the exact request URI. No database is opened in onCreate; each one is
 * fetched when a request arrives.
 */
package com.cmcm.letter.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cmcm.letter.data.database2.AccountDataManager;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.GroupMemberManager;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.letter.data.database2.IMSessionMsgManager;
import com.cmcm.letter.data.database2.IMUserManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;

import java.util.List;

/**
 * 消息表内容提供
 */
public class DatabaseProvider extends ContentProvider {

  /**
   * notifyOnChange is set true by the only constructor and not changed in this class, so every
   * successful write notifies.
   */
  final class TableHandle {
    public TableHandle(SQLiteDatabase db) {
      database = db;
      notifyOnChange = true;
    }

    public SQLiteDatabase database;
    public boolean notifyOnChange;
  }

  /**
   * Each field is reassigned from its manager on every request that selects it.
   */
  private SQLiteDatabase conversationDb = null;
  private SQLiteDatabase msgRecordDb = null;
  private SQLiteDatabase sysMsgDb = null;
  private SQLiteDatabase accountDataDb = null;
  private SQLiteDatabase groupMsgDb = null;
  private SQLiteDatabase groupMemberDb = null;
  private SQLiteDatabase groupNoticeDb = null;
  private SQLiteDatabase sessionDb = null;
  private SQLiteDatabase imUserDb = null;
  private SQLiteDatabase imMsgDb = null;

  // The first path segment selects the database, the last one names the table
  private synchronized TableHandle getTableHandle(Uri uri) {

    TableHandle handle = null;

    List<String> segments = uri.getPathSegments();
    if (segments.size() != 2) {
      throw new RuntimeException("uri error");
    }

    if (segments.get(0).equals("userinfo")) {
      conversationDb = ConversationManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(conversationDb);

    } else if (segments.get(0).equals("msgrecord")) {
      msgRecordDb = MsgContentManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(msgRecordDb);

    } else if (segments.get(0).equals("sysmsg")) {
      sysMsgDb = SysMsgManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(sysMsgDb);

    } else if (segments.get(0).equals("accountdata")) {
      accountDataDb = AccountDataManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(accountDataDb);

    } else if (segments.get(0).equals("groupmsg")) {
      groupMsgDb = GroupMsgManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(groupMsgDb);

    } else if (segments.get(0).endsWith("groupmember")) {
      groupMemberDb = GroupMemberManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(groupMemberDb);

    } else if (segments.get(0).endsWith("groupnotice")) {
      groupNoticeDb = GroupNoticeManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(groupNoticeDb);

    } else if (segments.get(0).endsWith("sys_im_session")) {
      sessionDb = IMSessionMsgManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(sessionDb);

    } else if (segments.get(0).endsWith("im_user")) {
      imUserDb = IMUserManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(imUserDb);

    } else if (segments.get(0).endsWith("im_msg")) {
      imMsgDb = IMUserManager.getInstance().getSQLiteDatabase();
      handle = new TableHandle(imMsgDb);

    } else {
      throw new RuntimeException("uri error");
    }

    return handle;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    TableHandle handle = getTableHandle(uri);
    checkDatabase(handle);

    String tableName = uri.getLastPathSegment();
    // The last segment is passed straight to SQLite as the table name.
    return handle.database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    TableHandle handle = getTableHandle(uri);
    checkDatabase(handle);

    String tableName = uri.getLastPathSegment();
    Uri result = null;
    long id = handle.database.insert(tableName, null, values);
    // SQLiteDatabase.insert returns -1 on failure, so only a real row id notifies and returns a
    // URI. The URI returned is the request URI without the id appended.
    if (id > 0) {
      if (handle.notifyOnChange) {
        notifyUriChanged(uri);
      }
      result = uri;
    }
    return result;
  }

  private void notifyUriChanged(Uri uri) {
    Context context = getContext();
    if (context != null) {
      ContentResolver contentResolver = context.getContentResolver();
      if (contentResolver != null) {
        // A null observer means no registered observer is skipped.
        contentResolver.notifyChange(uri, null);
      }
    }
  }

  /**
   * Turns a manager that gave no database into an exception, rather than a NullPointerException on
   * the query.
   */
  private static void checkDatabase(TableHandle handle) {
    if ((handle == null) || (handle.database == null)) {
      throw new RuntimeException("database open failed");
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    TableHandle handle = getTableHandle(uri);
    checkDatabase(handle);

    String tableName = uri.getLastPathSegment();
    int n = handle.database.delete(tableName, selection, selectionArgs);
    // Notifies only when at least one row was deleted.
    if ((n > 0) && handle.notifyOnChange) {
      notifyUriChanged(uri);
    }
    return n;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    TableHandle handle = getTableHandle(uri);
    checkDatabase(handle);

    String tableName = uri.getLastPathSegment();
    int n = handle.database.update(tableName, values, selection, selectionArgs);
    if (n > 0) {
      if (handle.notifyOnChange) {
        notifyUriChanged(uri);
      }
    }
    return n;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    // The ContentProvider default inserts each row through insert above, so each row triggers its
    // own notification.
    return super.bulkInsert(uri, values);
  }

  @Override
  public String getType(Uri uri) {
    // No MIME types are reported for any URI.
    return null;
  }

  @Override
  public boolean onCreate() {
    // Returns true without opening anything; databases are fetched per request in getTableHandle.
    return true;
  }

}
