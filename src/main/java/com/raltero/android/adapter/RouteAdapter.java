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
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteList;
import com.raltero.android.model.RouteWayPoint;

/**
 * Lists the application's routes. A name tap toggles the current route; the info icon makes the
 * route current and opens its editor.
 */
public class RouteAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private RouteList routes;
    private RouteRowHolder holder;

    public RouteAdapter(Activity activity) {

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        }else {
            inflater = LayoutInflater.from(activity);
        }

        // Fetched once, so the adapter keeps reading this RouteList reference.
        routes = RalteRoApplication.getInstance().getRoutes();
    }
    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        // A null list counts as empty.
        return (routes != null) ? routes.getRouteList().size() : 0;
    }

    /**
     * Returns the route at position.
     */
    @Override
    public Object getItem(int position) {
        return routes.getRouteList().get(position);
    }

    /**
     * Returns the item's id at position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions and do not follow a route when the list changes.
        return position;
    }

    /**
     * Returns a view for the route at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Route route = routes.getRouteList().get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new RouteRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            row.setTag(holder);
        }
        else {
            holder = (RouteRowHolder) row.getTag();
        }

        // Bind the name of the route to the name view.

        holder.nameView.setText(route.getName());

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRoute(route);
                notifyDataSetChanged();
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the current route has been clicked, just open the route editor.

                if (routes.getCurrentRoute() == route) {
                    notifyDataSetChanged();

                    // The route is already current, so selectRoute is skipped here because it
                    // would deselect the route.
                    RalteRoApplication.getInstance().showRouteEditor(route);
                }

                // Otherwise select the route before opening the editor.

                else {
                    // The route is not current in this branch, so selectRoute always selects it
                    // before the editor opens.
                    selectRoute(route);
                    notifyDataSetChanged();

                    RalteRoApplication.getInstance().showRouteEditor(route);
                }
            }
        });

        // Set the background of the row depending on its selection state.

        if (!(routes.getCurrentRoute() == null) && routes.getCurrentRoute().equals(route)) {
            // Guarded against no current route. Both branches set a color so a recycled row loses
            // its old highlight.
            row.setBackgroundColor(0xFFA9E2F3);
        }
        else {
            row.setBackgroundColor(Color.WHITE);
        }

        return row;
    }

    /**
     * Selects the given route, or deselects it if it is the current route.
     *
     * @param route The clicked route.
     */
    private void selectRoute(Route route) {

        // If the current route has been clicked, deselect it.

        if (routes.getCurrentRoute() == route) {
            // The match is by identity, so a second tap on the current route clears it.
            RalteRoApplication.getInstance().setCurrentRoute(null);
        }

        // Otherwise select the route.

        else {
            RalteRoApplication.getInstance().setCurrentRoute(route);

            // Center the map on the first waypoint, if there is one.

            if (route.getWpts().size() > 0) {
                // Only centers when the route has at least one waypoint. An empty route is
                // selected without moving the map.
                RouteWayPoint wp = route.getWpts().get(0);
                RalteRoApplication.getInstance().centerMap(wp.getLat(), wp.getLon());
            }
        }
    }


    /**
     * View holder for the different UI elements.
     */
    static class RouteRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }

}
