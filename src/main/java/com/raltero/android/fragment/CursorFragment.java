/*
 * Shows a panel for one chart cursor position and offers actions that act on that position. The
 * panel holds the formatted latitude and longitude, the distance and bearing from the current fix,
 * and the chart object under the cursor. onCreateView inflates and binds the views, then onStart
 * reads the position from the arguments, and setPosition fills the views and asks the application
 * for a mark id and a route id. The lat, lon, markId and routeId fields are written by setPosition
 * and read by the click handlers and by the screens this panel opens. onClick dispatches each
 * button and opens a premium details screen when the needed purchase is missing.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.ErblObject.ErblType;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.util.ChartHitTester;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.RouteCreator;
import com.raltero.android.util.UiUtils;

import java.io.UnsupportedEncodingException;

public class CursorFragment extends Fragment implements OnClickListener {
	private TextView latView, lonView, bearingView, infoView;
	private EditText markNameEdit, routeNameEdit;
	/**
	 * Ids taken from the application in setPosition; a mark or route created here uses them, and
	 * their zero-padded form makes up the default names shown as hints.
	 */
	private int markId, routeId;
	/**
	 * Cursor position in degrees, set only by setPosition and handed on to marks, routes, ERBLs
	 * and the weather and chart info screens.
	 */
	private double lat, lon;

	/**
	 * Registers this fragment as the click listener of all seven action buttons, so onClick must
	 * handle each of their ids; it must run before setPosition, which writes to the views found
	 * here.
	 */
	private void bindViews(View v) {
		latView = (TextView) v.findViewById(R.id.latitude);
		lonView = (TextView) v.findViewById(R.id.longitude);
		bearingView = (TextView) v.findViewById(R.id.dst_brg);
		infoView = (TextView) v.findViewById(R.id.obj_info);

		markNameEdit = (EditText) v.findViewById(R.id.mark_name);
		routeNameEdit = (EditText) v.findViewById(R.id.route_name);

		v.findViewById(R.id.create_mark).setOnClickListener(this);
		v.findViewById(R.id.create_route).setOnClickListener(this);
		v.findViewById(R.id.go_to).setOnClickListener(this);
		v.findViewById(R.id.weather_forcast).setOnClickListener(this);
		v.findViewById(R.id.chart_info).setOnClickListener(this);
		v.findViewById(R.id.create_erbl_free).setOnClickListener(this);
		v.findViewById(R.id.create_erbl_own).setOnClickListener(this);

		// Night mode: black backgrounds
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			latView.setBackgroundColor(Color.BLACK);
			lonView.setBackgroundColor(Color.BLACK);
			bearingView.setBackgroundColor(Color.BLACK);
			infoView.setBackgroundColor(Color.BLACK);
			markNameEdit.setBackgroundColor(Color.BLACK);
			routeNameEdit.setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.create_mark).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.create_route).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.weather_forcast).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.chart_info).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.layout_cursor).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.layout_pos_cursor).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.layout_mark_cursor).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.layout_route_cursor).setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Replaces the left drawer content with the chart info screen, passing the position under the
	 * same argument keys that onStart reads; adding to the back stack lets Back return to this
	 * panel.
	 */
	private void openChartInfo() {
		Fragment fragment = new ChartLocationFragment();
		Bundle args = new Bundle();
		args.putDouble("cursor_position_lat", lat);
		args.putDouble("cursor_position_lon", lon);
		fragment.setArguments(args);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.left_drawer, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Works like openChartInfo but opens the weather forecast for the cursor position.
	 */
	private void openWeather() {
		Fragment fragment = new WeatherForecastFragment();
		Bundle args = new Bundle();
		args.putDouble("cursor_position_lat", lat);
		args.putDouble("cursor_position_lon", lon);
		fragment.setArguments(args);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.left_drawer, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		// Marks and both ERBL kinds need the premium bundle, routes and go to accept either the
		// premium bundle or the navtools1 purchase, and weather needs the weather purchase; chart
		// info is never gated.
		switch (v.getId()) {
		case R.id.create_mark:
			if (RalteRoApplication.getInstance().hasPremiumBundle()) {
				Mark mark = new Mark();
				mark.setId(markId);
				mark.setLat(lat);
				mark.setLon(lon);
				// An empty field falls back to the hint set by setPosition, so with markId 7 and
				// no typed text the mark is named 007 Mark.
				String name = markNameEdit.getText().length() == 0 ? markNameEdit.getHint().toString() : markNameEdit.getText().toString();
				name = name.trim();
				mark.setName(name);
				RalteRoApplication.getInstance().addMark(mark);
				UiUtils.hideKeyboard(getActivity(), markNameEdit.getWindowToken());
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		case R.id.create_route:
			if (RalteRoApplication.getInstance().hasPremiumBundle() || RalteRoApplication.getInstance().hasNavtools1()) {
				// A new route starts with a single waypoint at the cursor, and its name follows
				// the same text-or-hint rule as marks.
				RouteWayPoint wpt = new RouteWayPoint();
				wpt.setLat(lat);
				wpt.setLon(lon);

				Route route = new Route();
				route.setId(routeId);
				String name = routeNameEdit.getText().length() == 0 ? routeNameEdit.getHint().toString() : routeNameEdit.getText().toString();
				name = name.trim();
				route.setName(name);
				route.getWpts().add(wpt);
				RalteRoApplication.getInstance().addRoute(route, true, false);
				UiUtils.hideKeyboard(getActivity(), routeNameEdit.getWindowToken());
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		case R.id.go_to:
			if (RalteRoApplication.getInstance().hasPremiumBundle() || RalteRoApplication.getInstance().hasNavtools1()) {
				// Go to uses the current fix as the start point; without a fix an alert is shown
				// and nothing is created.
				Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
				if (location != null) {
					RouteWayPoint source = new RouteWayPoint();
					source.setLat(location.getLatitude());
					source.setLon(location.getLongitude());
					RouteWayPoint dest = new RouteWayPoint();
					dest.setLat(lat);
					dest.setLon(lon);
					// Here the trimmed typed text is passed as the name without the hint fallback
					// used by create_route, so an empty field passes an empty string.
					RouteCreator.createRoute(source, dest, routeId, routeNameEdit.getText().toString().trim());
				} else {
					UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.cursor__lbl__titel_goto_error, R.string.cursor__lbl__route_goto_error_msg);
				}
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		case R.id.weather_forcast:
			if (RalteRoApplication.getInstance().hasWeather()) {
				openWeather();
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		case R.id.chart_info:
			openChartInfo();
			break;
		case R.id.create_erbl_free:
			if (RalteRoApplication.getInstance().hasPremiumBundle()) {
				// A free ERBL runs from the cursor to the chart centre held by the application.
				RalteRoApplication.getInstance().getMainActivity().getChartLayer().addErblObject(new ErblObject(ErblType.FREE, lat, lon, RalteRoApplication.getInstance().getLatitude(), RalteRoApplication.getInstance().getLongitude()));
				// ERBL display is switched on and saved to the settings, then the chart layer
				// reloads and redraws with the new object.
				Settings settings = RalteRoApplication.getInstance().getSettings();
				settings.setErbl_activated(true);
				RalteRoApplication.getInstance().saveSettings(settings);
				RalteRoApplication.getInstance().getMainActivity().getChartLayer().reloadAndRedraw();
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		case R.id.create_erbl_own:
			if (RalteRoApplication.getInstance().hasPremiumBundle()) {
				Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
				// An own-ship ERBL needs a fix as its start point; without one the click returns
				// with no message, unlike go to, which shows an alert.
				if(location == null){
					return;
				}
				// Runs from the current fix to the cursor, whereas the free ERBL starts at the
				// cursor.
				RalteRoApplication.getInstance().getMainActivity().getChartLayer().addErblObject(new ErblObject(ErblType.OWN_SHIP, location.getLatitude(), location.getLongitude(), lat, lon));
				Settings settings = RalteRoApplication.getInstance().getSettings();
				settings.setErbl_activated(true);
				RalteRoApplication.getInstance().saveSettings(settings);
				RalteRoApplication.getInstance().getMainActivity().getChartLayer().reloadAndRedraw();
			} else {
				showFragment(new PremiumDetailsFragment());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		// In night mode the inflater is cloned with a Holo theme wrapper so the layout inflates
		// with that theme, and the root is painted black; bindViews then blackens the inner views.
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
			layout = inflater.inflate(R.layout.dialog_cursor, container, false);
			layout.setBackgroundColor(Color.BLACK);
		}else{
			layout = inflater.inflate(R.layout.dialog_cursor, container, false);
		}
		bindViews(layout);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without arguments setPosition is not called and the fields and views keep their initial
		// values; whenever arguments exist, each start asks the application again for the next
		// ids.
		Bundle args = getArguments();
		if (args != null) {
			setPosition(args.getDouble("cursor_position_lat"), args.getDouble("cursor_position_lon"));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Distance and bearing arrive from LocationUtils as a two-element array and show as
	 * distance/bearing, or as -/- when there is no fix.
	 */
	private void setPosition(double lat, double lon) {
		markId = RalteRoApplication.getInstance().nextMarkId();
		routeId = RalteRoApplication.getInstance().nextRouteId();
		this.lat = lat;
		this.lon = lon;

		String[] bearing = null;
		Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
		if (location != null) {
			bearing = LocationUtils.formatDistanceBearing(location.getLatitude(), location.getLongitude(), lat, lon);
		}
		latView.setText(LocationUtils.formatLatitude(getActivity(), lat, false));
		lonView.setText(LocationUtils.formatLongitude(getActivity(), lon, false));
		bearingView.setText(bearing == null ? "-/-" : (bearing[0] + "/" + bearing[1]));

		// %03d pads to at least three digits: markId 7 gives the hint 007 Mark, and an id of 1234
		// prints in full.
		markNameEdit.setHint(String.format("%03d", markId) + " Mark");
		routeNameEdit.setHint(String.format("%03d", routeId) + " Route");

		// Chart object name and description at the cursor, as Latin-1 bytes
		int[] xy = ChartHitTester.toScreen(this.lat, lon);
		// The cursor is converted to screen pixels and the chart layer is hit-tested there;
		// element 0 holds the object name bytes and element 1 the description bytes.
		Object[] objInfo = RalteRoApplication.getInstance().getMainActivity().getChartLayer().getSimpleObjInfo(xy[0], xy[1]);
		try {
			String objN = new String((byte[]) objInfo[0], "ISO-8859-1");
			String objD = new String((byte[]) objInfo[1], "ISO-8859-1");
			String txt;
			// An empty description shows the name alone, otherwise the name and the description go
			// on two lines; any other caught exception leaves the info view unchanged.
			if (TextUtils.isEmpty(objD)) {
				txt = objN;
			} else {
				txt = objN + "\n" + objD;
			}
			infoView.setText(txt);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	}

	/**
	 * Premium prompts open through the application's openFragment rather than through a
	 * transaction made by this fragment.
	 */
	private void showFragment(Fragment fragment) {
		RalteRoApplication.getInstance().openFragment(fragment);
	}

}
