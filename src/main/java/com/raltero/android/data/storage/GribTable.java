/*
 * Stores Grib objects in the grib table, one row per unique name, with the whole object serialized
 * as Gson JSON in grib_detail. All database access and the Gson instance come from the
 * DatabaseHelper singleton. Because the detail cannot be queried, the wind, current and selected
 * readers load every row, deserialize it, and filter in Java. The list readers return null for an
 * empty table, and the selected readers return the last matching row.
 */
package com.raltero.android.data.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.raltero.android.model.Grib;
import com.raltero.android.storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The grib table contains a grib inside a byte aray (BLOB) The grib cannot be
 * queried in the database.
 * We will use Gson method to convert it back to POJO
 * 
 */
public class GribTable {

	private static final String TAG = GribTable.class.getSimpleName();

	/**
	 * DatabaseHelper runs this from onCreate and onUpgrade. Although the column is declared BLOB,
	 * it receives JSON text.
	 */
	public static String createTableSql() {
		// Create a table which doesn't group the gribs by month
		return "CREATE TABLE IF NOT EXISTS grib (name VARCHAR(200) NOT NULL unique, grib_detail BLOB);";
	}

	/**
	 * oldName is the row's current name. The row takes grib.getName(), so this can also
	 * rename it. Returns false when no row has oldName.
	 */
	public boolean updateGrib(Grib grib, String oldName) {
		ContentValues cv = new ContentValues();
		cv.put("name", grib.getName());
		cv.put("grib_detail", DatabaseHelper.getInstance().getGson().toJson(grib));
		String where = "name=?";
		String[] whereArgs = new String[] { oldName };
		// The name column is unique, so at most one row matches oldName.
		int res = DatabaseHelper.getInstance().updateRows("grib", cv, where, whereArgs);
		// number of updated rows
		return res > 0;
	}

	public boolean insertGrib(Grib grib) {
		ContentValues cv = new ContentValues();
		cv.put("name", grib.getName());
		cv.put("grib_detail", DatabaseHelper.getInstance().getGson().toJson(grib));
		// A duplicate name breaks the unique constraint, so SQLiteDatabase.insert returns -1 and
		// the method returns false.
		long row = DatabaseHelper.getInstance().insertRow("grib", null, cv);
		// -1 means inserting error
		return row > 0;
	}

	public List<Grib> getAllGribs() {

		// The list stays null when the table has no rows, so callers get null rather than an empty
		// list.
		List<Grib> grib = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("grib", null, null, null, null, null, null);
			final int count = cursor.getCount();
			if (count > 0) {
				grib = new ArrayList<Grib>();
			}

			cursor.moveToFirst();
			// Rows are visited exactly count times, starting from moveToFirst and advancing once
			// per pass.
			for (int i = 0; i < count; ++i) {
				String specGrib = cursor.getString(cursor.getColumnIndex("grib_detail"));
				grib.add(DatabaseHelper.getInstance().getGson().fromJson(specGrib, Grib.class));
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return grib;
	}

	/**
	 * Returns the gribs that have wind data
	 */
	public List<Grib> getWindGribs() {

		List<Grib> grib = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("grib", null, null, null, null, null, null);
			final int count = cursor.getCount();
			// The list exists whenever the table has rows. With three gribs and none with wind,
			// the result is an empty list, not null.
			if (count > 0) {
				grib = new ArrayList<Grib>();
			}

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String specGrib = cursor.getString(cursor.getColumnIndex("grib_detail"));
				Grib addGrib = DatabaseHelper.getInstance().getGson().fromJson(specGrib, Grib.class);
				if (addGrib.isHasWind()) {
					grib.add(addGrib);
				}
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return grib;
	}

	/**
	 * Returns the gribs that have current data
	 */
	public List<Grib> getCurrentGribs() {

		List<Grib> grib = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("grib", null, null, null, null, null, null);
			final int count = cursor.getCount();
			// As in getWindGribs, a non-empty table with no current gribs yields an empty list.
			if (count > 0) {
				grib = new ArrayList<Grib>();
			}

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String specGrib = cursor.getString(cursor.getColumnIndex("grib_detail"));
				Grib addGrib = DatabaseHelper.getInstance().getGson().fromJson(specGrib, Grib.class);
				if (addGrib.isHasCurrent()) {
					grib.add(addGrib);
				}
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return grib;
	}

	public boolean deleteGrib(Grib grib) {
		String whereClause = "name=?";
		String[] whereArgs = new String[] { grib.getName() };

		// The row is found by the grib's current name, so false means no stored row has that name.
		int row = DatabaseHelper.getInstance().deleteRows("grib", whereClause, whereArgs);

		return row > 0;
	}

	public Grib getGribByName(String gribName) {
		Grib grib = null;
		// The cursor is closed also when the stored detail does not parse.
		try (Cursor cursor = DatabaseHelper.getInstance()
					.queryRows("grib", null, "name=?", new String[] { gribName }, null, null, null)) {
			// Name is unique, so the query yields zero or one row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String gribDetail = cursor.getString(cursor.getColumnIndex("grib_detail"));
				grib = DatabaseHelper.getInstance().getGson().fromJson(gribDetail, Grib.class);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Exception when getting track", e);
			e.printStackTrace();
		}
		return grib;
	}

	/**
	 * Returns the selected grib that has wind data
	 */
	public Grib getSelectedWindGrib() {

		Grib grib = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("grib", null, null, null, null, null, null);
			final int count = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String strGrib = cursor.getString(cursor.getColumnIndex("grib_detail"));
				Grib newGrib = DatabaseHelper.getInstance().getGson().fromJson(strGrib, Grib.class);
				// The loop does not stop at a match. If several selected gribs have wind, the last
				// one in cursor order is returned, and null if none does.
				if (newGrib.isSelected() && newGrib.isHasWind()) {
					grib = newGrib;
				}

				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return grib;
	}

	/**
	 * Returns the selected grib that has current data
	 */
	public Grib getSelectedCurrentGrib() {
		Grib grib = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("grib", null, null, null, null, null, null);
			final int count = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String strGrib = cursor.getString(cursor.getColumnIndex("grib_detail"));
				Grib newGrib = DatabaseHelper.getInstance().getGson().fromJson(strGrib, Grib.class);
				// As in the wind variant, the last selected grib with current data wins.
				if (newGrib.isSelected() && newGrib.isHasCurrent()) {
					grib = newGrib;
				}

				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return grib;
	}

}
