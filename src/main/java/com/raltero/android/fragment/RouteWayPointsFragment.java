/*
 * Lists a route's waypoints through RouteWayPointAdapter, with an add button that appends a
 * waypoint at the application's current position and asks the application to show it. The route is
 * restored from saved state in onCreateView, then replaced from the arguments on each onStart,
 * which also rebuilds the adapter. A non-zero light state switches to the Holo theme with black
 * backgrounds.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.RouteWayPointAdapter;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;

/**
 * Fragment to display way points of a route
 */
public class RouteWayPointsFragment extends ListFragment implements OnClickListener {

	/**
	 * Replaced from the arguments on each start whenever arguments exist, so a route restored from
	 * saved state is overwritten in that case.
	 */
	private Route route;

	private void openWayPointList() {
		RouteWayPointAdapter adapter = new RouteWayPointAdapter(getActivity(), route);
		setListAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_button) {
			// The new waypoint takes the application's current latitude and longitude.
			RouteWayPoint wpt = new RouteWayPoint();
			wpt.setLat(RalteRoApplication.getInstance().getLatitude());
			wpt.setLon(RalteRoApplication.getInstance().getLongitude());
			
			// The waypoint is appended to this fragment's route, then passed to showWayPoint
			// together with it.
			route.getWpts().add(wpt);
			RalteRoApplication.getInstance().showWayPoint(route, wpt,true);
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view;
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
			LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
			view = localInflater.inflate(R.layout.activity_list, container, false);	
			view.setBackgroundColor(Color.BLACK);
		} else {
			 view = inflater.inflate(R.layout.activity_list, container, false);
		}
		
		// The shared list layout is given this screen's header text and icon.
		TextView headerLabel = (TextView) view.findViewById(R.id.header_lbl);
		headerLabel.setText(R.string.route_info__lbl__way_points);
		headerLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_stats, 0, 0, 0);

		view.findViewById(R.id.add_button).setOnClickListener(this);
		
		if (savedInstanceState != null)
			this.route = savedInstanceState.getParcelable("selected_object");
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle arguments = getArguments();
		if (arguments != null) {
			// A new adapter is built on each start, so the list reflects waypoints added since the
			// last start.
			this.route = arguments.getParcelable("selected_object");
			openWayPointList();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Dark mode also blackens the list itself, which the inflated root background does not
		// cover.
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			getView().setBackgroundColor(Color.BLACK);
			getActivity().setTheme(android.R.style.Theme_Holo);
			
			getListView().setBackgroundColor(Color.BLACK);
		}
	}
	

}
