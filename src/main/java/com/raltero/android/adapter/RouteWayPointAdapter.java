/*
 * Lists the waypoints of one route, labelling each row with its index and name. The adapter keeps
 * the route and the list from its getWpts, reading that list on every count and bind. A name click
 * centres the map on the waypoint, and the info icon opens the waypoint together with its route.
 * Unlike the other list adapters here it inflates with the activity's own theme, without a light
 * state check.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;

import java.util.List;

public class RouteWayPointAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<RouteWayPoint> wayPoints;
    private Route route;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private WayPointRowHolder holder;

    public RouteWayPointAdapter(Activity activity, Route r) {

        inflater = LayoutInflater.from(activity);
        route = r;
        // getCount treats a null list as empty, but getItem and getView index it directly.
        wayPoints = route.getWpts();
    }
    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        return (wayPoints != null) ? wayPoints.size() : 0;
    }

    /**
     * Returns the waypoint at position.
     */
    @Override
    public Object getItem(int position) {
        return wayPoints.get(position);
    }

    /**
     * Returns the item's id at position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns a view for the waypoint at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RouteWayPoint wayPoint = wayPoints.get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new WayPointRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            row.setTag(holder);
        }
        else {
            holder = (WayPointRowHolder) row.getTag();
        }

        // Bind the index and name of the waypoint to the name view.

        String wpName = (wayPoint.getName() == null) ? "" : wayPoint.getName();

        // The position is zero based, so position 0 named "Start" reads "0 Start" and position 2
        // with a null name reads "2 " with the separating space.
        holder.nameView.setText(position + " " + wpName);

        // Set on every bind so a recycled row centres on the waypoint it now shows.
        holder.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                zoomToWayPoint(wayPoint);
                notifyDataSetChanged();
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the route kept at construction along with the clicked waypoint.
                RalteRoApplication.getInstance().showWayPoint(route, wayPoint, true);
            }
        });

        return row;
    }


    private void zoomToWayPoint(RouteWayPoint wayPoint){

        RalteRoApplication.getInstance().centerMap(wayPoint.getLat(), wayPoint.getLon());
    }


    /**
     * View holder for the different UI elements.
     */
    static class WayPointRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }
}
