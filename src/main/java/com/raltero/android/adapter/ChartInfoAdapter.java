/*
 * Shows a chart info's objects as a list of descriptions and opens a detail fragment for the
 * object whose row is clicked. The object list is taken once from the ChartInfo in the
 * constructor. getView fills recycled rows through a ChartInfoHolder kept in the view tag and
 * attaches a click listener bound to the row's position. A click goes through getItem to
 * showObjectDetail, which adds a ChartObjectFragment over the main activity's left drawer.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.fragment.ChartObjectFragment;
import com.raltero.android.model.ChartInfo;
import com.raltero.android.model.ChartObject;
import com.raltero.android.model.Settings;

import java.util.List;

public class ChartInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ChartInfoHolder holder;
	/**
	 * Set once in the constructor; getCount treats null as an empty list.
	 */
	private List<ChartObject> objects;

	static class ChartInfoHolder {
		public TextView description;
	}

	public ChartInfoAdapter(Activity activity, ChartInfo info) {
		Settings set = RalteRoApplication.getInstance().getSettings();
		// A nonzero light-state setting inflates rows with the Holo theme instead of the
		// activity's own theme.
		if (set.getSelected_light_state() != 0) {
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					activity, android.R.style.Theme_Holo);
			inflater = LayoutInflater.from(contextThemeWrapper);
		} else {
			inflater = LayoutInflater.from(activity);
		}
		objects = info.getChartObjects();
		
	}

	@Override
	public int getCount() {
		return objects != null ? objects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void showObjectDetail(ChartObject object) {
		Fragment fragment = new ChartObjectFragment();
		Bundle args = new Bundle();
		// The object is passed to the fragment as a Serializable under the chartinfo_object_data
		// key.
		args.putSerializable("chartinfo_object_data", object);
		fragment.setArguments(args);
		
		FragmentTransaction fragmentTransaction = RalteRoApplication
				.getInstance()
				.getMainActivity()
				.getSupportFragmentManager()
				.beginTransaction();
		
		// The detail fragment is added on top of whatever already sits in the left drawer, not
		// swapped in for it, and the back-stack entry lets Back remove it again.
		fragmentTransaction.add(R.id.left_drawer, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChartObject obj = objects.get(position);
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.row_chart_info,
					null);
			holder = new ChartInfoHolder();
			holder.description = (TextView) vi
					.findViewById(R.id.objectDescription);
			
			vi.setTag(holder);
		} else
			holder = (ChartInfoHolder) vi.getTag();
		
		// The black background is applied to the description on every bind, so recycled rows get
		// it too.
		Settings set = RalteRoApplication.getInstance().getSettings();
		if (set.getSelected_light_state() != 0) {
			holder.description.setBackgroundColor(Color.BLACK);
		}

		holder.description.setText(obj.getDesc());

		vi.setOnClickListener(new ChartObjectClickListener(position));

		return vi;
	}
	
	private class ChartObjectClickListener implements View.OnClickListener {

		/**
		 * Holds the row index, so the object is looked up again from objects when the click
		 * happens.
		 */
		private int position;
		
		ChartObjectClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			showObjectDetail((ChartObject) getItem(position));
		}
		
	}
}
