/*
 * A contract that supplies the list of SQLiteManager.SQLiteTable classes.
 */
package com.cmcm.letter.data;

import com.cmcm.letter.data.database2.SQLiteManager;

import java.util.List;

public interface DatabaseConfig {

    public List<Class<? extends SQLiteManager.SQLiteTable>> getTableClasses();
}
