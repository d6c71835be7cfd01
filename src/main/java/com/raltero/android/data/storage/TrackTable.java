/*
 * Stores Track objects in the track table as Gson JSON in track_detail, keyed by a unique name,
 * using the DatabaseHelper singleton for database calls and Gson. Besides insert, update, delete
 * and lookup by name, it can list the stored names without deserializing any track.
 */
package com.raltero.android.data.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.raltero.android.model.Track;
import com.raltero.android.storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The track table contains a track inside a byte aray (BLOB) The track cannot be
 * queried in the database.
 * We will use Gson method to convert it back to POJO
 * 
 */
public class TrackTable {

	private static final String TAG = TrackTable.class.getSimpleName();

	public static String createTableSql() {
		// Create a table which doesn't group the tracks by month
		return "CREATE TABLE IF NOT EXISTS track (name VARCHAR(200) NOT NULL unique, track_detail BLOB);";
	}

	/**
	 * name is the row's current name. The row is rewritten with track.getName(), so this can also
	 * rename it, and it returns false when no row has that name.
	 */
	public boolean updateTrack(Track track, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", track.getName());
		cv.put("track_detail", DatabaseHelper.getInstance().getGson().toJson(track));
		String where = "name=?";
		String[] whereArgs = new String[] { name };
		int res = DatabaseHelper.getInstance().updateRows("track", cv, where, whereArgs);
		// number of updated rows
		return res > 0;
	}

	public boolean insertTrack(Track track) {
		ContentValues cv = new ContentValues();
		cv.put("name", track.getName());
		cv.put("track_detail", DatabaseHelper.getInstance().getGson().toJson(track));
		// row is the Id of the inserted row, -1 on error
		long row = DatabaseHelper.getInstance().insertRow("track", null, cv);

		// insert returns -1 on failure, such as a duplicate name under the unique constraint.
		return row > 0;
	}

	public List<String> getAllTrackNames() {

		List<String> usedNames = null;
		try {
			// Only the name column is queried, so no track JSON is read or parsed.
			String[] columns = { "name" };
			Cursor cursor = DatabaseHelper.getInstance().queryRows("track", columns, null, null, null, null, null);
			final int count = cursor.getCount();
			if (count > 0) {
				// The result is null when no tracks exist, otherwise a list of every stored name.
				usedNames = new ArrayList<String>();
			}

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				usedNames.add(cursor.getString(cursor.getColumnIndex("name")));
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return usedNames;
	}

	/**
	 * Deletes by the track's current name and returns false when no row had it.
	 */
	public boolean deleteTrack(Track track) {
		String whereClause = "name=?";
		String[] whereArgs = new String[] { track.getName() };

		int row = DatabaseHelper.getInstance().deleteRows("track", whereClause, whereArgs);

		return row > 0;
	}

	public Track getTrackByName(String trackName) {
		Track track = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance()
					.queryRows("track", null, "name=?", new String[] { trackName }, null, null, null);
			// The unique name means zero or one row. Only SQLException is caught, so a Gson parse
			// error reaches the caller.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String trackDetail = cursor.getString(cursor.getColumnIndex("track_detail"));
				track = DatabaseHelper.getInstance().getGson().fromJson(trackDetail, Track.class);
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e(TAG, "Exception when getting track", e);
			e.printStackTrace();
		}
		return track;
	}
}
