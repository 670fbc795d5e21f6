/*
 * Runs query, insert, update, delete and bulk insert for one content URI by appending a table name
 * and calling the ContentResolver. It turns runtime failures into return codes instead of
 * exceptions. On two ranges of Android versions it also acquires one ContentProviderClient per
 * authority and keeps it in a static cache shared by every instance.
 */
package com.cmcm.letter.data.database2;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.HashMap;

/**
 * Table access through the content resolver.
 */
public class WrapperDatabase {

    private Uri baseUri = null;
    private Context context = null;
    private ContentResolver resolver = null;

    /**
     * Shared by all instances and keyed by authority; created lazily and accessed only while
     * holding lock.
     */
    private static HashMap<String, ContentProviderClient> clientCache;
    private static Object lock = new Object();

    public WrapperDatabase(Context context, Uri uri) {
        baseUri = uri;
        this.context = context;
        resolver = this.context.getContentResolver();
    }

    /**
     * Appends the table as a last path segment: base .../im_user plus table T gives .../im_user/T.
     */
    private Uri buildUri(String table) {
        Uri uri = baseUri.buildUpon().appendPath(table).build();
        // On these versions a provider client is acquired once per authority and kept
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                ) {
            if (null != uri) {
                String authority = uri.getAuthority();
                if (!TextUtils.isEmpty(authority)) {
                    synchronized (lock) {
                        if (null == clientCache) {
                            clientCache = new HashMap<String, ContentProviderClient>();
                        }
                        ContentProviderClient client = clientCache.get(authority);
                        if (client == null) {
                            // Uses the application's resolver, not this instance's; the client is
                            // never released, so the provider stays acquired for the process's
                            // lifetime.
                            client = BloodEyeApplication.getInstance().getContentResolver().acquireContentProviderClient(uri);
                            if (client != null) {
                                clientCache.put(authority, client);
                            }
                        }
                    }
                }
            }
        }
        return uri;
    }
    
    /**
     * @return the cursor, or null if the query failed
     */
    public final Cursor query(String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        try {
            Uri uri = buildUri(table);
            result = resolver.query(uri, projection, selection,
                    selectionArgs, sortOrder);
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }


    
    /**
     * @param values values
     * @return the number of rows affected, or -1 if an error occurred
     */
    public final int update(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        // -1 tells a failure apart from a successful update that matched 0 rows.
        int count = -1;
        try {
            Uri uri = buildUri(table);
            count = resolver.update(uri, values, whereClause,
                    whereArgs);
        }catch (RuntimeException e) {
            e.printStackTrace();
            LogHelper.d("OfflineMsg", "update failed:" + e.getMessage() + " whereClause:" + whereClause + " :" + whereArgs);
        }
        return count;
    }

    /**
     * @return the number of rows affected, or -1 if an error occurred
     */
    public final int delete(String table, String whereClause, String[] whereArgs) {
        int count = -1;
        try {
            Uri uri = buildUri(table);
            count = resolver.delete(uri, whereClause, whereArgs);
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * @param values values
     * @return 1 if a row was inserted, or -1 otherwise
     */
    public final long insert(String table, ContentValues values) {
        long count = -1L;
        try {
            Uri uri = buildUri(table);
            // A non-null URI is taken as success, so the result is 1 and never the new row id.
            Uri returnedUri = resolver.insert(uri, values);
            if (null != returnedUri) {
                count = 1L;
            }
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * @param values values
     * @return true if insert succeed
     */
    public final boolean bulkInsert(String table, ContentValues[] values) {
        try {
            // The row count from the resolver is ignored; true only means nothing threw.
            resolver.bulkInsert(buildUri(table), values);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
