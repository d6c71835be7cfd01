/*
 * Stores Polar objects in the polar table as Gson JSON in polar_detail, keyed by a unique name,
 * through the DatabaseHelper singleton. Writes pass the serialized object and name straight to
 * insert or update. Reads deserialize rows back with the shared Gson. Finding the selected polar
 * means reading and deserializing every row.
 */
package com.raltero.android.data.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.raltero.android.model.Polar;
import com.raltero.android.storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The polar table contains a polar inside a byte aray (BLOB) The polar cannot be
 * queried in the database.
 * We will use Gson method to convert it back to POJO
 * 
 */
public class PolarTable {

	private static final String TAG = PolarTable.class.getSimpleName();

	public static String createTableSql() {
		// Create a table which doesn't group the polars by month
		return "CREATE TABLE IF NOT EXISTS polar (name VARCHAR(200) NOT NULL unique, polar_detail BLOB);";
	}

	/**
	 * existingPolar is the row's current name. The row takes newPolar's name, so this can rename
	 * it, and it returns false when no row has existingPolar.
	 */
	public boolean updatePolar(Polar newPolar, String existingPolar) {
		ContentValues cv = new ContentValues();
		cv.put("name", newPolar.getName());
		cv.put("polar_detail", DatabaseHelper.getInstance().getGson().toJson(newPolar));
		String where = "name=?";
		String[] whereArgs = new String[] { existingPolar };
		int res = DatabaseHelper.getInstance().updateRows("polar", cv, where, whereArgs);

		return res > 0;
	}

	public boolean insertPolar(Polar polar) {
		ContentValues cv = new ContentValues();
		cv.put("name", polar.getName());
		cv.put("polar_detail", DatabaseHelper.getInstance().getGson().toJson(polar));
		// row is the Id of the inserted row, -1 on error
		long row = DatabaseHelper.getInstance().insertRow("polar", null, cv);

		// Row ids start at 1, so any successful insert passes this check.
		return row > 0;
	}

	public List<Polar> getAllPolars() {

		// The list is null for an empty table, not an empty list.
		List<Polar> polars = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("polar", null, null, null, null, null, null);
			final int count = cursor.getCount();
			if (count > 0) {
				polars = new ArrayList<Polar>();
			}

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String specPolar = cursor.getString(cursor.getColumnIndex("polar_detail"));
				polars.add(DatabaseHelper.getInstance().getGson().fromJson(specPolar, Polar.class));
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return polars;
	}

	public boolean deletePolar(Polar polar) {
		String whereClause = "name=?";
		String[] whereArgs = new String[] { polar.getName() };

		int row = DatabaseHelper.getInstance().deleteRows("polar", whereClause, whereArgs);

		return row > 0;
	}

	public Polar getPolarByName(String polarName) {
		Polar polar = null;
		// The cursor is closed also when the stored detail does not parse.
		try (Cursor cursor = DatabaseHelper.getInstance()
					.queryRows("polar", null, "name=?", new String[] { polarName }, null, null, null)) {
			// Name is unique, so at most one row is read. Only SQLException is caught, so Gson
			// parse errors propagate.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String polarDetail = cursor.getString(cursor.getColumnIndex("polar_detail"));
				polar = DatabaseHelper.getInstance().getGson().fromJson(polarDetail, Polar.class);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Exception when getting track", e);
			e.printStackTrace();
		}
		return polar;
	}

	public Polar getSelectedPolar() {
		Polar polar = null;
		try {
			Cursor cursor = DatabaseHelper.getInstance().queryRows("polar", null, null, null, null, null, null);
			final int count = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < count; ++i) {
				String polarDetail = cursor.getString(cursor.getColumnIndex("polar_detail"));
				Polar newPolar = DatabaseHelper.getInstance().getGson().fromJson(polarDetail, Polar.class);
				// Every row is checked, and if several are selected the last one in cursor order
				// is returned.
				if (newPolar.isSelected()) {
					polar = newPolar;
				}

				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception when getting track list", e);
			e.printStackTrace();
		}

		return polar;
	}


}
