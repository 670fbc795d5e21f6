package com.cmcm.orion.picks.internal.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

public class MultiProcessPreferences extends ContentProvider {
    /**
     * These static fields are shared by the provider and the static helpers in the same process,
     * and stay null until initialize runs with a non-null context.
     */
    private static SharedPreferencesHelper preferenceStore;
    private static UriMatcher uriMatcher;
    public static Uri contentUri;
    public static String authority;

    public static final class PreferenceWriter {
        Context context;

        private PreferenceWriter(Context mContext) {
            context = mContext;
        }


        /**
         * The path segments here are placeholders: insert only checks that the URI matches, and
         * every key travels inside the values. Nothing is written when the context is null.
         */
        final void write(ContentValues values) {
            if (context != null) {
                Uri notifyUri = buildUri(context, "key", "type", "value_default");
                context.getContentResolver().insert(notifyUri, values);
            }
        }
    }


    public static PreferenceWriter newWriter(Context mContext) {
        return new PreferenceWriter(mContext);
    }

    @Override
    public boolean onCreate() {
        try {
            // Only the first creation initializes. Exceptions are caught, so the provider still
            // reports itself created.
            if (uriMatcher == null) {
                initialize(getContext().getApplicationContext());
            }
        } catch (Exception e) {
            new StringBuilder("onCreate: e = ").append(e.getMessage());
        }
        return true;
    }

    static void initialize(Context context) {
        if (context != null) {
            preferenceStore = new SharedPreferencesHelper(context, "market_config");
            // Built from the package name, so each app that uses this code gets its own authority.
            authority = context.getPackageName() + ".orion.PREFERENCE_AUTHORITY";
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "*/*/*", 34952);
            contentUri = Uri.parse("content://" + authority);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        try {

            new StringBuilder("insert: uri = ").append(uri.toString());

            if (uriMatcher.match(uri) != 34952) {
                new StringBuilder("insert: unsupported uri: ").append(uri.toString());
            } else {
                // Each entry is saved on its own. Types other than String, Boolean, Long, Integer
                // and Float (a Double, for example) are skipped.
                Set<Map.Entry<String, Object>> entrySet = values.valueSet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    new StringBuilder("insert: key = ").append(key).append("; value = ").append(value);

                    if (value == null) {
                        SharedPreferences.Editor editor = preferenceStore.getEditor();
                        if (editor != null) {
                            editor.remove(key);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else if (value instanceof String) {
                        SharedPreferencesHelper pref = preferenceStore;
                        String prefValue = (String) value;
                        SharedPreferences.Editor editor = pref.getEditor();
                        if (editor != null) {
                            editor.putString(key, prefValue);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else if (value instanceof Boolean) {
                        SharedPreferencesHelper pref = preferenceStore;
                        boolean prefValue = (Boolean) value;
                        SharedPreferences.Editor editor = pref.getEditor();
                        if (editor != null) {
                            editor.putBoolean(key, prefValue);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else if (value instanceof Long) {
                        SharedPreferencesHelper pref = preferenceStore;
                        long prefValue = (Long) value;
                        SharedPreferences.Editor editor = pref.getEditor();
                        if (editor != null) {
                            editor.putLong(key, prefValue);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else if (value instanceof Integer) {
                        SharedPreferencesHelper pref = preferenceStore;
                        int prefValue = (Integer) value;
                        SharedPreferences.Editor editor = pref.getEditor();
                        if (editor != null) {
                            editor.putInt(key, prefValue);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else if (value instanceof Float) {
                        SharedPreferencesHelper pref = preferenceStore;
                        float prefValue = (Float) value;
                        SharedPreferences.Editor editor = pref.getEditor();
                        if (editor != null) {
                            editor.putFloat(key, prefValue);
                            SharedPreferencesHelper.save(editor);
                        }
                    } else {
                        new StringBuilder("insert: unsupported type: ").append(uri.toString());
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("insert: exception = ").append(e.getMessage());
        }
        // Always returns null, even after a successful write.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String s, String[] strings) {
        try {
            if (uriMatcher.match(uri) != 34952) {
                new StringBuilder("delete: unsupported uri: ").append(uri.toString());
            }
        } catch (Exception e) {
            new StringBuilder("delete: exception = ").append(e.getMessage());
        }
        // Never removes anything and always returns 0.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = null;
        try {
            String uriString = uri.toString();
            new StringBuilder("query: uri = ").append(uriString);
            if (uriMatcher.match(uri) != 34952) {
                new StringBuilder("query: unsupported uri: ").append(uri.toString());
            } else {
                // The three segments are the key, the type name and the default. The default
                // arrives as text and is parsed according to the type.
                String key = uri.getPathSegments().get(0);
                String type = uri.getPathSegments().get(1);
                String value = uri.getPathSegments().get(2);
                // booleans are returned as 1/0, numbers as their boxed values
                Object result = value;
                // The single column is named after the key and holds one row.
                cursor = new MatrixCursor(new String[]{key});
                MatrixCursor.RowBuilder row = ((MatrixCursor) cursor).newRow();

                SharedPreferences preference = preferenceStore.getPreferences();
                // When the key is absent, the result stays the raw default text from the URI, such
                // as "value_default" when the caller gave none.
                if (preference == null || !preference.contains(key)) {
                    // For this fixed key, when it is not stored, the result becomes one text line
                    // per stored entry, "\nkey = k; value = v", with null values as empty text. If
                    // the store is empty, the default text is kept.
                    if ("tian_wang_gai_di_hu_bao_ta_zhen_he_yao".equalsIgnoreCase(key)) {
                        preference = preferenceStore.getPreferences();
                        Map<String, ?> all = null;
                        if (preference != null) {
                            all = preference.getAll();
                        }

                        StringBuilder sb = new StringBuilder();
                        if (all != null && !all.isEmpty()) {
                            Set<String> keys = all.keySet();
                            for (String theKey : keys) {
                                String theValue;
                                if (all.get(theKey) == null) {
                                    theValue = "";
                                } else {
                                    theValue = all.get(theKey).toString();
                                }
                                sb.append("\nkey = ").append(theKey).append("; value = ").append(theValue);
                            }
                            result = sb.toString();
                        }
                    } else {
                        new StringBuilder("query: key(").append(key).append(") not existed");
                    }
                } else {
                    if ("string".equals(type)) {
                        preference = preferenceStore.getPreferences();
                        if (preference != null) {
                            result = preference.getString(key, value);
                        }
                    } else if ("boolean".equals(type)) {
                        // Only the default "1" means true. The answer is 1 or 0 so that
                        // readBoolean can test it with getInt.
                        boolean val = "1".equals(value);
                        preference = preferenceStore.getPreferences();
                        if (preference != null) {
                            result = preference.getBoolean(key, val) ? 1 : 0;
                        } else {
                            result = val ? 1 : 0;
                        }
                    } else if ("long".equals(type)) {
                        // A default that is not numeric throws NumberFormatException. The catch
                        // below turns that into a null cursor, and the read helpers then return
                        // the caller's default.
                        long val = Long.valueOf(value);
                        preference = preferenceStore.getPreferences();
                        if (preference != null) {
                            result = preference.getLong(key, val);
                        } else {
                            result = val;
                        }
                    } else if ("integer".equals(type)) {
                        int val = Integer.valueOf(value);
                        preference = preferenceStore.getPreferences();
                        if (preference != null) {
                            result = preference.getInt(key, val);
                        } else {
                            result = val;
                        }
                    } else if ("float".equals(type)) {
                        float val = Float.valueOf(value);
                        preference = preferenceStore.getPreferences();
                        if (preference != null) {
                            result = preference.getFloat(key, val);
                        } else {
                            result = val;
                        }
                    } else {
                        new StringBuilder("query: unsupported type: ").append(uriString);
                    }
                }

                // A row is added even for an unsupported type, carrying the default text.
                row.add(result);
            }
        } catch (Exception e) {
            new StringBuilder("query: exception: ").append(e.getMessage());
            // Any failure yields a null cursor instead of a partly filled one.
            cursor = null;
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String s, String[] strings) {
        try {
            if (uriMatcher.match(uri) != 34952) {
                new StringBuilder("update: unsupported uri: ").append(uri.toString());
            }
        } catch (Exception e) {
            new StringBuilder("update: exception = ").append(e.getMessage());
        }
        return 0;
    }

    static Uri buildUri(Context context, String key, String type, String defaultValue) {
        if (contentUri == null) {
            initialize(context);
        }
        return contentUri.buildUpon().appendPath(key).appendPath(type).appendPath(TextUtils.isEmpty(defaultValue) ? "value_default" : defaultValue)
                .build();
    }

    /**
     * When a row exists, any positive int reads as true and anything else as false; otherwise the
     * given default is returned. The cursor is closed in both cases.
     */
    static boolean readBoolean(Cursor cursor, boolean defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        if (cursor.moveToFirst()) {
            defaultValue = false;
            if (cursor.getInt(0) > 0) {
                defaultValue = true;
            }
        }
        cursor.close();
        return defaultValue;
    }

    /**
     * Returns the row's int, or the default when the cursor has no row, and closes the cursor.
     */
    static int readInt(Cursor cursor, int defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        int result = cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        cursor.close();
        return result;
    }

    static long readLong(Cursor cursor, long defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        long result = cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        cursor.close();
        return result;
    }

    /**
     * Turns the "value_default" placeholder back into the caller's default, so a missing key reads
     * as that default.
     */
    static String readString(Cursor cursor, String defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        if (cursor.moveToFirst()) {
            String string = cursor.getString(0);
            if (!"value_default".equals(string)) {
                defaultValue = string;
            }
        }
        cursor.close();
        return defaultValue;
    }
}
