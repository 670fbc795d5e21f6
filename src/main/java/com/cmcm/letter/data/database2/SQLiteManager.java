/*
 * SQLiteOpenHelper at version 1 whose create and upgrade steps instantiate each table class from
 * the DatabaseConfig, using its Context constructor. getWritableDatabase retries once after
 * deleting a corrupt database file.
 */
package com.cmcm.letter.data.database2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcm.letter.data.DatabaseConfig;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * SQLite manager. 
 */
public class SQLiteManager extends SQLiteOpenHelper {

	/**
	 * 1-N database
	 */
	private static Map<String, SQLiteManager> managers = new HashMap<String, SQLiteManager>();

	private DatabaseConfig config;
	private Context context;
	private String databaseName;

	protected SQLiteManager(Context context, String databaseName, DatabaseConfig config) {
        super(context, databaseName, null, 1);
        this.context = context;
        this.databaseName = databaseName;
        this.config = config;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Instantiate each configured table class with the context
		for (Class<? extends SQLiteTable> tableCls : config.getTableClasses()) {
			try {
				// Each configured class needs a public constructor taking a Context; any failure
				// becomes a RuntimeException that aborts opening the database.
				Constructor<? extends SQLiteTable> c = tableCls.getConstructor(Context.class);
				c.newInstance(context);
			} catch (Exception e) {
				String msg = "create table  " + tableCls.getName();
				throw new RuntimeException(msg, e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String msg = "  SQLiteManager onCreate oldVersion =  "
				+ oldVersion + " newVersion = " + newVersion;
		// Upgrade repeats the create step, so every table class must cope with running on an
		// existing database.
		for (Class<? extends SQLiteTable> tableCls : config.getTableClasses()) {
			try {
				Constructor<? extends SQLiteTable> c = tableCls.getConstructor(Context.class);
				c.newInstance(context);
			} catch (Exception e) {
				String msg1 = "update table " + tableCls.getName();
				throw new RuntimeException(msg1, e);
			}
		}
	}

	/**
	 * synchronized so two threads cannot both delete and recreate a corrupt file at once.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
	    SQLiteDatabase db = null;
	    try {
	        try {
	            db = super.getWritableDatabase();
	        } catch (SQLiteDatabaseCorruptException e) {
	            // Database is corrupt: delete it and try once more
	            try {
	                // Deleting the file makes the next open run onCreate on an empty database, so
	                // the tables are rebuilt and all stored rows are lost.
	                context.deleteDatabase(databaseName);
	                db = super.getWritableDatabase();
	            } catch (SQLException ee) {
	                throw ee;
	            }
	        }
	    } catch (RuntimeException e) {
	        throw e;
	    }
	    return db;
	}

	public interface SQLiteTable {
	}

}
