/*
 * Opens the SQLite database that holds favorite vessels as rows of name and MMSI text in a single
 * table, and creates that table on first use. Any change of schema version, up or down, drops the
 * table and recreates it empty, so saved favorites are lost on every version change.
 */
package com.raltero.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesDbHelper extends SQLiteOpenHelper {

    // Database parameters
    private static final String DB_NAME = "favorite_ais.db";
    /**
     * Raising or lowering this number wipes the favorites table the next time the database is
     * opened, because both upgrade and downgrade recreate it.
     */
    private static final int DB_VERSION = 6;

    /**
     * @param context Application context
     */
    public FavoritesDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createSQL = "CREATE TABLE fav_ves_names (_id INTEGER PRIMARY KEY,ves_name TEXT,ves_mmsi TEXT" +
                ")";
        sqLiteDatabase.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table and create it again
        db.execSQL("DROP TABLE IF EXISTS fav_ves_names");
        onCreate(db);
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
