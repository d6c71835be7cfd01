package com.raltero.android.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.raltero.android.R;

/**
 * Cursor adapter to display favorite ships
 *
 */
public class FavoriteCursorAdapter extends CursorAdapter {
	  public FavoriteCursorAdapter(Context context, Cursor cursor) {
	    super(context, cursor, 0);
	  }
	  
	  // The newView method is used to inflate a new view and return it,
	  // you don't bind any data to the view at this point.
	  @Override
	  public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    // attachToRoot is false because the list attaches each row itself.
	    return LayoutInflater.from(context).inflate(R.layout.favorite_row, parent, false);
	  }

	  // The bindView method is used to bind all data to a given view
	  // such as setting the text on a TextView.
	  @Override
	  public void bindView(View view, Context context, Cursor cursor) {
	    // Find fields to populate in inflated template
	    TextView vesName = (TextView) view.findViewById(R.id.favorite_row_textview);
	    TextView vesMmsi = (TextView) view.findViewById(R.id.favorite_row_sub_textview);
	    // Extract properties from cursor
	    String vesNameString = cursor.getString(cursor.getColumnIndexOrThrow("ves_name"));
	    // The cursor must have ves_name and ves_mmsi columns, otherwise an
	    // IllegalArgumentException is thrown. CursorAdapter also requires an _id column.
	    String vesMmsiString = cursor.getString(cursor.getColumnIndexOrThrow("ves_mmsi"));
	    // Populate fields with extracted properties
	    vesName.setText(vesNameString);
	    vesMmsi.setText(vesMmsiString);
	  }
}
