/*
 * Lists tracks through TrackAdapter in a ListFragment with its own layout, which has a night-mode
 * variant using a Holo theme and black backgrounds. The view is inflated in onCreateView, and the
 * adapter is attached in onViewCreated, once the list view exists.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.TrackAdapter;

public class TrackListFragment extends ListFragment implements OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		// With a custom layout, ListFragment looks up its list by the id android.R.id.list, and
		// the getListView call in onViewCreated depends on it.
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
			layout = inflater.inflate(R.layout.dialog_track_list, container, false);
			layout.setBackgroundColor(Color.BLACK);
		}else{
			layout = inflater.inflate(R.layout.dialog_track_list, container, false);
		}
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Night mode blackens the root and the list view and sets the Holo theme on the activity
		// before the adapter is attached.
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			getView().setBackgroundColor(Color.BLACK);
			getActivity().setTheme(android.R.style.Theme_Holo);
			getListView().setBackgroundColor(Color.BLACK);
			
		}
		
		setListAdapter(new TrackAdapter(getActivity()));
	}

}
