/*
 * Displays the route list with a header label and an add button, and fills the list from a
 * RouteAdapter built on the hosting activity. The add button is wired to this fragment's own
 * onClick, which creates a numbered route, registers it with the application and opens its editor.
 * A nonzero light state in the settings switches the layout to the Holo theme on black
 * backgrounds, checked both when the view is inflated and again once it exists.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.RouteAdapter;
import com.raltero.android.model.Route;

/**
 * List of the available routes.
 * 
 */
public class RouteListFragment extends ListFragment implements
    View.OnClickListener {

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.add_button) {
      int nextId = RalteRoApplication.getInstance().nextRouteId();
      Route route = new Route();
      route.setId(nextId);
      // Pads the id to three digits, so id 7 gives "007 Route"; ids of 1000 or more are printed in
      // full.
      route.setName(String.format("%03d", nextId) + " Route");
      RalteRoApplication.getInstance().addRoute(route, true, false);
      RalteRoApplication.getInstance().showRouteEditor(route);
      RalteRoApplication.getInstance().getMainActivity().lockFollowing();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = null;
    if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
      // Wrapping the activity and cloning the inflater applies Holo only to views inflated here,
      // not to the whole activity.
      ContextThemeWrapper ctw =
          new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
      LayoutInflater localInflater = inflater.cloneInContext(ctw);
      root = localInflater.inflate(R.layout.activity_list, container, false);
      root.setBackgroundColor(Color.BLACK);
    } else {
      root = inflater.inflate(R.layout.activity_list, container, false);
    }
    TextView header = (TextView) root.findViewById(R.id.header_lbl);
    header.setText(R.string.route_list__lbl__routes);
    header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_stats, 0, 0,
        0);
    // onClick tests the view id, so this listener only reacts to the add button.
    root.findViewById(R.id.add_button).setOnClickListener(this);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
      getView().setBackgroundColor(
          this.getResources().getColor(android.R.color.black));
      this.getActivity().setTheme(android.R.style.Theme_Holo);
      // The list view gets its own black background as well as the root view.
      getListView().setBackgroundColor(
          this.getResources().getColor(android.R.color.black));
    }
    RouteAdapter adapter = new RouteAdapter(getActivity());
    setListAdapter(adapter);
  }
}
