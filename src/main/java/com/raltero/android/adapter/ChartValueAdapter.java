/*
 * Shows the name and value pairs of one chart object as rows, converting listed depth and height
 * values to feet when the settings ask for it. getCount and getView read the object's value list
 * directly by position, and getItem takes no part in binding. Rows are recycled through a
 * ChartValueHolder in the view tag. The settings used for the feet choice are captured at
 * construction, while the black-background check reads the settings again on every bind.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.ChartObject;
import com.raltero.android.model.Settings;

import java.util.Arrays;
import java.util.List;

public class ChartValueAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ChartValueHolder holder;
	private ChartObject chartObject;
	private Settings settings;

	static class ChartValueHolder {
		public TextView name;
		public TextView description;
	}

	public ChartValueAdapter(Activity activity, ChartObject chartObject) {
		// No theme wrapper is used here, so rows always inflate with the activity's own theme.
		inflater = LayoutInflater.from(activity);
		this.settings = RalteRoApplication.getInstance().getSettings();
		this.chartObject = chartObject;
	}

	@Override
	public int getCount() {
		return chartObject.getValues().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.row_chart_info_object,
					null);
			holder = new ChartValueHolder();
		
			holder.name = (TextView) vi
					.findViewById(R.id.objectName);
			holder.description = (TextView) vi
				.findViewById(R.id.objectDescription);
			vi.setTag(holder);
		} else
			holder = (ChartValueHolder) vi.getTag();

		if (settings.getSoundingsInFeet()) {
			// Depth and height properties are converted from meters to feet
			List<String> propsList = Arrays.asList("DRVAL1", "DRVAL2", "VALSOU", "VALDCO",
            	"HORCLR", "VERCLR", "VERCSA", "ELEVAT");
			
			// The raw value is shown unchanged unless its property name is in the list and the
			// value is non-empty.
			String value = chartObject.getValues().get(position).getValue();
			
			if (propsList.contains(chartObject.getValues().get(position).getName()) &&
				!value.equals("")) {
				// The meter value is divided by 0.3048 and truncated by the int cast; for example,
				// "10" gives 32.8, shown as "32 feet".
				value = String.valueOf((int) (Double.valueOf(value).doubleValue() / 0.3048)) + " feet";
			}
			
			holder.description.setText(value);
		} else {
			holder.description.setText(chartObject.getValues().get(position).getValue());
		}
		// The label comes from the value's desc, while the list membership test above uses its
		// name.
		holder.name.setText(chartObject.getValues().get(position).getDesc());

		Settings set = RalteRoApplication.getInstance().getSettings();
		if (set.getSelected_light_state() != 0) {
			holder.name.setBackgroundColor(Color.BLACK);
			holder.description.setBackgroundColor(Color.BLACK);
		}
		
		return vi;
	}

}
