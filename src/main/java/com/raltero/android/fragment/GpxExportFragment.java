/*
 * Lists GPX sections in an expandable list kept fully expanded, either for an import or for an
 * export. A caller hands over parsed import data through setImportData before the view is created.
 * bindViews reads that data once to pick the header text and the adapter, then expands each of the
 * adapter's groups.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.GpxExportAdapter;
import com.raltero.android.util.GpxImportHandler;

public class GpxExportFragment extends Fragment {
	private ExpandableListView listView;
	private GpxExportAdapter adapter;
	/**
	 * Set by setImportData and read only in bindViews, so a value set after the view exists shows
	 * only once the view is created again.
	 */
	GpxImportHandler importData; 

	public void setImportData(GpxImportHandler data){
		this.importData = data;
	}
	private void bindViews(View view) {
		TextView headerText = (TextView) view.findViewById(R.id.headerText);
		listView = (ExpandableListView) view.findViewById(R.id.list);
		// With imported data the list shows an import, otherwise an export
		if(importData != null && importData.getSections() != null){
			headerText.setText(getString(R.string.settings__lbl__tools_import));
			adapter = new GpxExportAdapter(getActivity(), importData);
		}else{
			headerText.setText(getString(R.string.settings__lbl__tools_export));
			adapter = new GpxExportAdapter(getActivity());
		}
		listView.setAdapter(adapter);
		// The group count comes from the adapter just attached, so every group it reports is
		// expanded.
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++)
			listView.expandGroup(i);
		// Groups stay expanded
		listView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
				// Returning true consumes the group click, so the list never collapses a group.
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		// Night mode inflates through a Holo-themed clone of the inflater and paints the root
		// black.
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
			layout = inflater.inflate(R.layout.gpx_export, container, false);
			layout.setBackgroundColor(Color.BLACK);
		}else{
			layout = inflater.inflate(R.layout.gpx_export, container, false);
		}
		bindViews(layout);
		return layout;
	}
}
