/*
 * A process-wide SQLiteOpenHelper for the "raltero_db" database that creates a json key-value
 * table plus the track, polar and grib tables. The table classes reach the database only through
 * its insert, update, delete and query wrappers, and they share its Gson, which skips fields of
 * type Location. readObject and writeObject keep arbitrary objects in the json table as JSON
 * encrypted through AesHelper, stored as bytes under an id.
 */
package com.raltero.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.util.AesHelper;

/**
 * Database helper class
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built helper to
     * other threads.
     */
    private static volatile DatabaseHelper instance;
    private Gson gson;

    /**
     * Skips every field whose declared type is Location, wherever it appears in a serialized
     * object graph.
     */
    private class LocationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return clazz == Location.class;
        }
    }

    private DatabaseHelper(Context context) {
        // Version 4 is what triggers onUpgrade for databases created at older versions.
        super(context, "raltero_db", null, 4);
        gson = new GsonBuilder().setExclusionStrategies(new LocationExclusionStrategy()).create();
    }

    public static DatabaseHelper getInstance() {
        // The first check avoids locking once the instance exists. The second check, under the
        // lock, stops two threads from each creating one.
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null)
                    instance = new DatabaseHelper(RalteRoApplication.getInstance());
            }
        }
        return instance;
    }

    public long insertRow(String table, String nullColumnHack, ContentValues values) {
        return getWritableDatabase().insert(table, nullColumnHack, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The json table holds the values used by readObject and writeObject, one row per unique
        // id.
        db.execSQL("CREATE TABLE IF NOT EXISTS json  (id VARCHAR(200) NOT NULL unique, value BLOB NOT NULL);");
        db.execSQL(TrackTable.createTableSql());
        db.execSQL(PolarTable.createTableSql());
        db.execSQL(GribTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// A database at version 2 runs both blocks and gains all three tables. IF NOT EXISTS keeps
    	// repeated creation harmless.
    	if (oldVersion < 3) {
            db.execSQL(TrackTable.createTableSql());
        }

        Log.i("DBHelper", "Current db version=" + oldVersion);

        if (oldVersion < 4) {
            db.execSQL(PolarTable.createTableSql());
            db.execSQL(GribTable.createTableSql());
        }
    }

    public int updateRows(String table, ContentValues values, String where, String[] whereArgs) {
        return getWritableDatabase().update(table, values, where, whereArgs);
    }

    public int deleteRows(String table, String where, String[] whereArgs) {
        return getWritableDatabase().delete(table, where, whereArgs);
    }

    public Cursor queryRows(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                            String having, String orderBy) {
        // Queries also open the writable database, and each caller must close the returned cursor.
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    private byte[] readBlob(String table, String targetId, String blobColumn) {
        Cursor rs = null;
        // The table name is concatenated into the SQL, and every caller in this class passes
        // "json".
        String sq = "select * from " + table + " where id=?";
        try {
            rs = getReadableDatabase().rawQuery(sq, new String[]{targetId});
            // id is unique, so only the first row is read. A missing id returns null.
            if (rs.moveToNext()) {
                return rs.getBlob(rs.getColumnIndex(blobColumn));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    private boolean writeBlob(String table, String value, String targetId) {
        // Reading the existing value decides between insert and update. A null value means no row
        // with this id.
        String blobFound = readString(table, targetId);
        try {

            SQLiteDatabase db = getWritableDatabase();
            db.setLockingEnabled(false);
            ContentValues cv = new ContentValues();
            // The text is stored as bytes in the platform default charset, the same one readString
            // uses to decode it.
            cv.put("value", value.getBytes());
            if (blobFound == null) {
                cv.put("id", targetId);
                // A failed insert throws, so it is not reported as saved.
                db.insertOrThrow(table, "", cv);
            } else {
                db.update(table, cv, "id=?", new String[]{targetId});
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a rejected insert, returns false.
            return false;
        }
    }

    private String readString(String table, String targetId) {
        byte[] buf = readBlob(table, targetId, "value");
        if (buf != null) {
            return new String(buf);
        }
        return null;
    }

    public <T> T readObject(String targetId, Class<T> clazz) {
        byte[] buf = readBlob("json", targetId, "value");
        if (buf != null) {
            // The stored text is decrypted before Gson parses it, which mirrors writeObject.
            String json = AesHelper.decrypt(new String(buf));
            return gson.fromJson(json, clazz);
        }

        return null;
    }

    /**
     * synchronized keeps the check-then-insert in writeBlob from interleaving between concurrent
     * writeObject calls.
     */
    public synchronized boolean writeObject(Object o, String targetId) {
        String json = gson.toJson(o);
        return writeBlob("json", AesHelper.encrypt(json), targetId);
    }

    /**
     * The table classes serialize with this instance, so Location fields are left out of their
     * rows too.
     */
    public Gson getGson() {
        return gson;
    }

}
