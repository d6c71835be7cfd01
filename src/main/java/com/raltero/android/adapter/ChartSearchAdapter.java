/*
 * Lists chart search results by name and centers the map on a result when its row is tapped. Setup
 * and binding follow the same pattern as the other list adapters: an inflater chosen by the
 * light-state setting, the list_row layout, and a ChartSearchHolder stored in each row's tag for
 * reuse. Each bind attaches a ChartSearchClickListener that holds that row's object.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.ChartSearchObject;
import com.raltero.android.model.Settings;

import java.util.List;

public class ChartSearchAdapter extends BaseAdapter {

	private List<ChartSearchObject> searchObjects;
	private LayoutInflater inflater;
	private ChartSearchHolder holder;

	static class ChartSearchHolder {
		public TextView name;
		public ImageView icon;
	}

	public ChartSearchAdapter(Activity activity, List<ChartSearchObject> searchObjects) {
		Settings set = RalteRoApplication.getInstance().getSettings();
		if (set.getSelected_light_state() != 0) {
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					activity, android.R.style.Theme_Holo);
			inflater = LayoutInflater.from(contextThemeWrapper);
		} else {
			inflater = LayoutInflater.from(activity);
		}
		this.searchObjects = searchObjects;
	}

	@Override
	public int getCount() {
		// A null result list counts as zero rows.
		return searchObjects != null ? searchObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return searchObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChartSearchObject so = ((ChartSearchObject) getItem(position));

		View vi = convertView;
		if (vi == null) {
			Settings set = RalteRoApplication.getInstance().getSettings();
			if (set.getSelected_light_state() != 0) {
				// Only newly inflated rows reach this check, so the parent turns black when the
				// first row is created under a nonzero light state.
				parent.setBackgroundColor(Color.BLACK);
			}

			vi = inflater.inflate(R.layout.list_row, null);

			holder = new ChartSearchHolder();
			holder.name = (TextView) vi.findViewById(R.id.name);
			// The icon is looked up only so that it can be hidden; search rows show no info icon.
			holder.icon = (ImageView) vi.findViewById(R.id.imageView_info);

			vi.setTag(holder);
		} else
			holder = (ChartSearchHolder) vi.getTag();

		holder.name.setText(so.getName());
		holder.icon.setVisibility(View.GONE);

		// Rebinding the listener on every call keeps recycled rows pointing at the object they
		// currently display.
		vi.setOnClickListener(new ChartSearchClickListener(so));

		return vi;
	}

	private class ChartSearchClickListener implements View.OnClickListener {
		private ChartSearchObject searchObject;

		public ChartSearchClickListener(ChartSearchObject searchObject) {
			this.searchObject = searchObject;
		}

		@Override
		public void onClick(View v) {
			// Results without a position are ignored on click; the rest are centered by latitude
			// and longitude.
			if (searchObject.getPos() != null) {
				RalteRoApplication.getInstance().centerMap(searchObject.getPos().getLat(),
						searchObject.getPos().getLon());
			}
		}
	}

}
