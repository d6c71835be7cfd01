/*
 * Shows the details of one route waypoint in a support Fragment: its position, distance and
 * bearing from the current fix, the distance along the route to it, an ETA and an ETE, and the
 * optimized course, speed and wind values stored on it. onCreateView inflates the layout, and
 * bindViews wires the fields, the rename box and the delete control. onStart then reads the
 * waypoint from the arguments and bindWayPoint fills the views. A receiver registered in onAttach
 * and unregistered in onDetach refreshes the three route fields on each location broadcast, but
 * only after setRoute has supplied a route and the views exist.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WayPointInfoFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener
{
    private Route route; // for refreshing
    /**
     * Target of the route-distance calculation; it comes from saved state in onCreateView, but
     * onStart overwrites it whenever arguments are present.
     */
    private RouteWayPoint selectedWayPoint;

    // Navigation info
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView dstBrgView;

    // Route info
    private TextView rteDstView;
    private TextView etaView;
    private TextView eteView;

    // Optimized (auto-route) info
    private TextView optimalCogView;
    private TextView optimalSogView;
    private TextView optimalEtaView;
    private TextView optimalTwaView;
    private TextView optimalTwsView;

    // Name
    private EditText wptNameView;

    private LocationReceiver locationReceiver;

    /** Formats the ETE as days plus time. */
    public String formatEteDuration(Location location, Route route)
    {
        // Below 0.1 knots, or with no route, active waypoint or fix, this returns an empty string,
        // so a division by a near-zero speed never happens.
        if (route != null && route.getActiveWpt() != null && location != null && UiUtils.metersPerSecToKnots(location.getSpeed()) > 0.1d)
        {
            double distance = computeRouteDistance(location, route);
            // computeRouteDistance returns -1 when the selected waypoint lies before the active
            // one or is not in the route, and that case is shown as a dash.
            if (distance < 0)
                return "-";
            // Distance divided by speed in knots gives hours, and times 3600 gives seconds; e.g. a
            // distance of 12 at 6 knots gives 2 hours, 7200 seconds and "02:00:00".
            double seconds = distance / UiUtils.metersPerSecToKnots(location.getSpeed()) * 3600;
            long totalSeconds = (long) seconds;

            long minutes = totalSeconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            // For 100000 seconds, minutes is 1666, hours is 27 and days is 1, so the result is "1d
            // 03:46:40"; each lower unit is reduced modulo its range.
            if (days > 0)
            {
                return String.format("%dd", days) + " " + String.format("%02d", hours % 24) + ":" + String.format("%02d", minutes % 60) + ":" + String.format("%02d", totalSeconds % 60);
            }
            else
            {
                return String.format("%02d", hours % 24) + ":" + String.format("%02d", minutes % 60) + ":" + String.format("%02d", totalSeconds % 60);
            }
        }
        else
        {
            return "";
        }
    }

    /** Formats the ETA as a time of day. */
    private String formatEtaClock(Location location, Route route)
    {
        if (route != null && route.getActiveWpt() != null && location != null && UiUtils.metersPerSecToKnots(location.getSpeed()) > 0.1d)
        {
            double distance = computeRouteDistance(location, route);
            if (distance < 0)
                return "-";

            // Uses the same hours-to-seconds step as formatEteDuration, then adds the seconds to
            // the current time and shows only the clock time of arrival, so an arrival on a later
            // day looks like today.
            double seconds = distance / UiUtils.metersPerSecToKnots(location.getSpeed()) * 3600;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (int)seconds);
            return String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" +  String.format("%02d", calendar.get(Calendar.MINUTE)) + ":" + String.format("%02d", calendar.get(Calendar.SECOND));
        }
        else
        {
            return "";
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // On attach, register the receiver
        locationReceiver = new LocationReceiver();
        // The receiver is registered on the host activity here, and onDetach unregisters it from
        // that same activity, so these two calls must stay paired.
        activity.registerReceiver(locationReceiver, new IntentFilter("intent_data_location_changed"));
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.delete_route_way_point:
                // The listener is attached only when the route is not activated, so this removal
                // cannot run from this view while a route is active.
                RalteRoApplication.getInstance().removeWayPoint(selectedWayPoint);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // A nonzero light state selects the Holo theme and black backgrounds; zero keeps the
        // inflater's own theme.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0)
        {
            LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = localInflater.inflate(R.layout.dialog_way_point_info, container, false);

            // Opaque background
            view.setBackgroundColor(Color.BLACK);
        }
        else
        {
            view = inflater.inflate(R.layout.dialog_way_point_info, container, false);
        }

        // onSavedInstanceState
        if (savedInstanceState != null)
            selectedWayPoint = savedInstanceState.getParcelable("selected_object");

        // init ui
        bindViews(view);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Unregister the receiver
        getActivity().unregisterReceiver(locationReceiver);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        // Only the Done action is handled; returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            UiUtils.hideKeyboard(getActivity(), textView.getWindowToken());

            String newName = wptNameView.getText().toString().trim();

            // The trimmed text is compared with the current name, so pressing Done without a
            // change does not call rename.
            if (!newName.equals(selectedWayPoint.getName()))
            {
                RalteRoApplication.getInstance().renameWayPoint(selectedWayPoint, newName);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Bundle args = getArguments();
        if (args != null)
        {
            selectedWayPoint = args.getParcelable("selected_object");
            // Fills the views on each start, because onCreateView only binds the views and does
            // not set their values.
            bindWayPoint(selectedWayPoint);
        }
    }

    /** Formats the DST (distance). */
    private String formatDistance(Location location, Route route)
    {
        if (route != null && route.getActiveWpt() != null && location != null)
        {
            double distance = computeRouteDistance(location, route);
            if (distance < 0)
                return "-";

            // Locale.US keeps a dot as the decimal separator, so 3.456 becomes "3.46M" whatever
            // the device locale is.
            return String.format(Locale.US, "%.2fM", distance);
        }
        else
        {
            return "";
        }
    }

    private class LocationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts can arrive before setRoute is called or before onCreateView has bound the
            // views, and both cases are skipped.
            if (route == null || rteDstView == null)
                return; // not ready
            refreshDisplay();
        }
    }

    private void refreshDisplay()
    {
        // The location may be null; each formatter then returns an empty string instead of
        // failing.
        Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
        rteDstView.setText(formatDistance(location, route));
        etaView.setText(formatEtaClock(location, route));
        eteView.setText(formatEteDuration(location, route));
    }

    public void setRoute(Route route)
    {
        this.route = route;
    }

    private void bindViews(View view)
    {
        latitudeView = (TextView) view.findViewById(R.id.latitude);
        longitudeView = (TextView) view.findViewById(R.id.longitude);
        dstBrgView = (TextView) view.findViewById(R.id.dst_brg);
        rteDstView = (TextView) view.findViewById(R.id.rte_dst);
        etaView = (TextView) view.findViewById(R.id.eta);
        eteView = (TextView) view.findViewById(R.id.ete);

        optimalCogView = (TextView) view.findViewById(R.id.optimal_cog);
        optimalSogView = (TextView) view.findViewById(R.id.optimal_sog);
        optimalEtaView = (TextView) view.findViewById(R.id.optimal_eta);
        optimalTwaView = (TextView) view.findViewById(R.id.optimal_twa);
        optimalTwsView = (TextView) view.findViewById(R.id.optimal_tws);

        // Renaming the route waypoint
        wptNameView = (EditText) view.findViewById(R.id.wpt_name);
        // The fragment itself handles the Done key through onEditorAction.
        wptNameView.setOnEditorActionListener(this);

        // Deleting the route waypoint
        TextView deleteView = (TextView) view.findViewById(R.id.delete_route_way_point);
        // When the route is activated, the delete control is greyed out and gets no click
        // listener.
        if (RalteRoApplication.getInstance().getSettings().isRoute_activated())
        {// No deleting of waypoints while the route is active
            deleteView.setEnabled(false);
            deleteView.setTextColor(getResources().getColor(R.color.gray_ligter));
        }
        else
        {
            deleteView.setOnClickListener(this);
        }

        // Night mode
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0)
        {
            latitudeView.setBackgroundColor(Color.BLACK);
            longitudeView.setBackgroundColor(Color.BLACK);
            dstBrgView.setBackgroundColor(Color.BLACK);
            rteDstView.setBackgroundColor(Color.BLACK);
            etaView.setBackgroundColor(Color.BLACK);
            eteView.setBackgroundColor(Color.BLACK);
            optimalCogView.setBackgroundColor(Color.BLACK);
            optimalSogView.setBackgroundColor(Color.BLACK);
            optimalEtaView.setBackgroundColor(Color.BLACK);
            optimalTwaView.setBackgroundColor(Color.BLACK);
            optimalTwsView.setBackgroundColor(Color.BLACK);
            wptNameView.setBackgroundColor(Color.BLACK);

            view.findViewById(R.id.layout_waypoint).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.layout_wpt_name).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.layout_delete_route_way_point).setBackgroundColor(Color.BLACK);
        }
    }

    /** Formats the wind speed. */
    private String formatWindSpeed(double mps)
    {
        // Values below -998 act as an "unknown" marker and show as an empty string; formatTwa,
        // formatSpeedKnots and formatCog use the same check.
        if (mps < -998d)
        {
            return "";
        }
        else
        {
            return String.format("%.1f m/s", mps);
        }
    }

    private String formatTwa(double twa)
    {
        if (twa < -998d)
        {
            return "";
        }
        else
        {
            // The angle is rounded to a whole number with no unit added.
            return String.format("%.0f", twa);
        }
    }

    private double computeRouteDistance(Location location, Route route)
    {
        double distance = 0.0;
        if (route != null && route.getActiveWpt() != null)
        {
            // From: current location
            // To: the selected waypoint
            RouteWayPoint firstWpt = route.getActiveWpt();
            // indexOf returns -1 for a waypoint that is not in the list; a selected waypoint that
            // is missing therefore falls into the early return below.
            int activeIndex = route.getWpts().indexOf(firstWpt);
            int currentIndex = route.getWpts().indexOf(selectedWayPoint);

            // No calculation
            if (currentIndex < activeIndex)
                return -1;

            // The first leg always runs from the current fix to the active waypoint, whichever
            // waypoint is selected; if the selected waypoint is the active one, this leg is the
            // whole distance.
            double firstDistance = LocationUtils.distanceAndBearing(location.getLatitude(), location.getLongitude(), firstWpt.getLat(), firstWpt.getLon())[0];
            distance += firstDistance;
            // Adds every leg from the active waypoint up to the selected one; e.g. with the active
            // waypoint at index 2 and the selected one at index 4, the legs 2 to 3 and 3 to 4 are
            // added.
            for (int i = activeIndex + 1; i <= currentIndex; ++i)
            {
                // If the active waypoint is missing from the list, activeIndex is -1 and the loop
                // starts at 0; skipping index 0 avoids reading the element at index -1.
                if (i < 1)
                    continue;
                RouteWayPoint prevWpt = route.getWpts().get(i - 1);
                RouteWayPoint wpt = route.getWpts().get(i);
                distance += LocationUtils.distanceAndBearing(prevWpt.getLat(), prevWpt.getLon(), wpt.getLat(), wpt.getLon())[0];
            }
        }
        return distance;
    }

    /** Formats the speed over ground. */
    public String formatSpeedKnots(double sog)
    {
        if (sog < -998d)
        {
            return "";
        }
        else
        {
            // The speed is shown to one decimal with a "kn" suffix, e.g. 6.25 becomes "6.3kn" in a
            // locale that uses a dot.
            return String.format("%.1f", sog) + "kn";
        }
    }

    private void bindWayPoint(RouteWayPoint wayPoint)
    {
        Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
        String[] dstBrg = null;
        if (location != null)
            dstBrg = LocationUtils.formatDistanceBearing(location.getLatitude(), location.getLongitude(), wayPoint.getLat(), wayPoint.getLon());

        latitudeView.setText(LocationUtils.formatLatitude(getActivity(), wayPoint.getLat(), false));
        longitudeView.setText(LocationUtils.formatLongitude(getActivity(), wayPoint.getLon(), false));
        // Without a fix, a "-/-" placeholder replaces the distance and bearing pair.
        dstBrgView.setText(dstBrg == null ? "-/-" : dstBrg[0] + "/" + dstBrg[1]);

        optimalCogView.setText(formatCog(wayPoint.getCog()));
        optimalSogView.setText(formatSpeedKnots(wayPoint.getSog()));
        optimalEtaView.setText(formatDate(wayPoint.getEta()));
        optimalTwaView.setText(formatTwa(wayPoint.getTwa()));
        optimalTwsView.setText(formatWindSpeed(wayPoint.getTws()));

        // Fills the route distance, ETA and ETE at once instead of waiting for the next location
        // broadcast; with no route set they stay empty.
        refreshDisplay();

        wptNameView.setText(wayPoint.getName());
    }

    public String formatCog(double cog) {
        if (cog < -998d) {
            return "";
        } else {
            // The cast truncates rather than rounds, and the value is padded to three digits; e.g.
            // 45.7 becomes "045" followed by the degree symbol.
            return String.format("%03d", (int) cog) + RalteRoApplication.getInstance().getString(R.string.degree_symbol);
        }
    }

    private String formatDate(Date date)
    {
        if (date == null)
        {
            return "";
        }
        else
        {
            // The pattern gives the abbreviated day name and a 24-hour time in the default locale,
            // e.g. "Tue 14:05".
            SimpleDateFormat format = new SimpleDateFormat("E HH:mm");
            return format.format(date);
        }
    }
}
