/*
 * Shows one mark's coordinates, name and distance/bearing from the current location, and lets the
 * user edit the coordinates and name, start a route toward the mark, delete it or close the panel.
 * initViews, called from onCreateView, binds the views and listeners. onStart then loads the mark
 * from the arguments and showMark fills those views, so view creation must come first. Done
 * actions from the edit fields are parsed in onEditorAction and written onto the mark object in
 * place. The mark is then handed back through the application's renameMark; rejected input
 * restores the field from the mark's unchanged value. Button clicks in onClick call the
 * application singleton and its main activity.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Mark;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.RouteCreator;
import com.raltero.android.util.UiUtils;

import java.text.ParseException;

/**
 * Fragment that shows info about the selected mark.
 */
public class MarkInfoFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener {
    /**
     * Made focusable in touch mode in initViews so onEditorAction can move focus here and take it
     * away from the field that was just edited.
     */
    private TextView nameLabel;
    private EditText latitudeField;
    private EditText longitudeField;
    private TextView dstBrgLabel;
    private EditText markNameField;

    /**
     * Loaded from the arguments in onStart (or from saved state in onCreateView). Coordinate edits
     * change this same object before it is passed to renameMark.
     */
    private Mark mark;

    /**
     * Set in showMark and again in the go_to click, which overwrites the earlier value with a
     * fresh nextRouteId before building the route.
     */
    private int routeNumber;
    private String routeName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {


        // The ids here are the three buttons that initViews registers with this listener.
        switch (v.getId()) {
            // The selection is cleared before the drawer closes and refreshes, so that refresh and
            // the top bar refresh after it see no selected mark.
            case R.id.close_mark: {
                //Deselect mark
                RalteRoApplication.getInstance().selectMark(null);
                //Close info view
                RalteRoApplication.getInstance().getMainActivity().closeDrawerAndRefresh();
                //Refresh UI
                RalteRoApplication.getInstance().getMainActivity().refreshTopBar();
                break;
            }
            case R.id.go_to: {
                //GoTo
                //Create a route from the current location toward the selected mark.
                Location loc = RalteRoApplication.getInstance().getMainActivity().getLocation();
                //Location must be != null
                if (loc != null) {

                    //Create RouteWayPoint for current location
                    RouteWayPoint fromRwp = new RouteWayPoint();
                    fromRwp.setLat(loc.getLatitude());
                    fromRwp.setLon(loc.getLongitude());

                    //Create waypoint for target
                    RouteWayPoint waypoint = new RouteWayPoint();
                    waypoint.setLat(mark.getLat());
                    waypoint.setLon(mark.getLon());

                    //Create route, numbered now: an earlier Go To may have taken the shown number
                    routeNumber = RalteRoApplication.getInstance().nextRouteId();
                    // "%03d" zero-pads to three digits: route number 7 gives "007 Route", while
                    // 1234 prints in full as "1234 Route".
                    routeName = String.format("%03d", routeNumber) + " Route";
                    // The route runs from the current location waypoint to the mark's waypoint,
                    // using the number and name just computed.
                    RouteCreator.createRoute(fromRwp, waypoint, routeNumber, routeName);

                } else {
                    //Show error dialog
                    UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(),
                            R.string.cursor__lbl__titel_goto_error,
                            R.string.cursor__lbl__route_goto_error_msg);
                }
                break;

            }
            // Deletion is delegated with the same mark object that this panel shows and edits.
            case R.id.delete_mark: {
                //Delete mark
                RalteRoApplication.getInstance().deleteMark(mark);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.dialog_mark_info, container, false);

        // A mark restored here is replaced in onStart whenever arguments are present, since
        // onStart runs later.
        if (savedInstanceState != null) {
            mark = savedInstanceState.getParcelable("selected_object");
        }
        initViews(v);
        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed (return true). Any other action, or a view not listed
        // here, falls through to return false so the default editor handling still runs.
        switch (v.getId()) {
            case R.id.latitude:
            case R.id.longitude:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hiding the keyboard and moving focus to the name label ends editing before
                    // the value is checked, whatever the outcome.
                    UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
                    nameLabel.requestFocus();
                    String text = v.getText().toString().trim();
                    // Blank input is not parsed; it goes to the else branch, which alerts and
                    // restores the field from the mark.
                    if (!text.isEmpty()) {
                        boolean isLatitude;
                        if (v.getId() == R.id.latitude) {
                            isLatitude = true;
                        } else {
                            isLatitude = false;
                        }

                        // Setting value 1 selects LocationUtils.parseCoordinate, whose second
                        // argument is true for longitude. Every other unit setting takes the
                        // decimal path below.
                        if (RalteRoApplication.getInstance().getSettings().getSelected_unit_position() == 1) {
                            try {


                                double value = LocationUtils.parseCoordinate(text, !isLatitude);
                                if (isLatitude) {
                                    mark.setLat(value);
                                } else {
                                    mark.setLon(value);
                                }
                                // renameMark is called with the mark's current name, so a
                                // coordinate change goes through the same application call as a
                                // rename.
                                RalteRoApplication.getInstance().renameMark(mark, mark.getName());
                            } catch (ParseException | NumberFormatException e) {
                                //User entered incorrect value.
                                UiUtils.showAlert(getActivity(), R.string.mark_info__wrong_dms);
                                // On a parse failure the mark is untouched, so reformatting its
                                // stored value puts the previous coordinate back in the field.
                                if (isLatitude) {
                                    latitudeField.setText(LocationUtils.formatLatitude(getActivity(),
                                            mark.getLat(), false));
                                } else {
                                    longitudeField.setText(LocationUtils.formatLongitude(getActivity(),
                                            mark.getLon(), false));
                                }
                            }
                        } else {
                            try {

                                //Default mode: decimal
                                double value;
                                // Accepts a decimal comma: "54,5" becomes "54.5".
                                text = text.replace(",", ".");
                                //Check if user entered a value with prefix if yes remove it from text
                                //Otherwise it cannot be parsed as a number.
                                if (isLatitude) {
                                    // With a hemisphere letter, any minus is stripped before
                                    // negating, so "S 12.5" and "-12.5S" both give -12.5 rather
                                    // than cancelling out. Without "S", only "N" is removed and a
                                    // leading minus is kept: "-12.5" gives -12.5.
                                    if (text.contains("S")) {
                                        text = text.replace("S", "");
                                        text = text.trim();
                                        text = text.replace("-", "");
                                        text = text.trim();
                                        value = Double.valueOf(text);
                                        value = value * -1;
                                    } else {
                                        text = text.replace("N", "");
                                        text = text.trim();
                                        value = Double.valueOf(text);
                                    }
                                } else {
                                    // Same rule for longitude: "W 3.2" and "-3.2W" both give -3.2,
                                    // and "E 3.2" gives 3.2.
                                    if (text.contains("W")) {
                                        text = text.replace("W", "");
                                        text = text.trim();
                                        text = text.replace("-", "");
                                        text = text.trim();
                                        value = Double.valueOf(text);
                                        value = value * -1;
                                    } else {
                                        text = text.replace("E", "");
                                        text = text.trim();
                                        value = Double.valueOf(text);
                                    }
                                }
                                if (isLatitude) {
                                    mark.setLat(value);
                                } else {
                                    mark.setLon(value);
                                }
                                RalteRoApplication.getInstance().renameMark(mark, mark.getName());
                            } catch (NumberFormatException e) {
                                UiUtils.showAlert(getActivity(), R.string.mark_info__wrong_dms);
                                if (isLatitude) {
                                    latitudeField.setText(LocationUtils.formatLatitude(getActivity(),
                                            mark.getLat(), false));
                                } else {
                                    longitudeField.setText(LocationUtils.formatLongitude(getActivity(),
                                            mark.getLon(), false));
                                }
                            }
                        }
                    } else {
                        // Empty text is treated like invalid input: the same alert is shown and
                        // the field is refilled from the mark.
                        UiUtils.showAlert(getActivity(), R.string.mark_info__wrong_dms);
                        if (v.getId() == R.id.latitude) {
                            latitudeField.setText(LocationUtils.formatLatitude(getActivity(), mark.getLat(), false));
                        } else {
                            longitudeField.setText(LocationUtils.formatLongitude(getActivity(), mark.getLon(), false));
                        }
                    }
                    // Returned for every Done on a coordinate field, whether the value was
                    // accepted or rejected.
                    return true;
                }
                break;

            // Blank names are rejected and the old name is written back. A name equal to the
            // current one skips renameMark entirely.
            case R.id.mark_name:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
                    nameLabel.requestFocus();
                    String nameVal = v.getText().toString().trim();
                    if (!nameVal.isEmpty()) {
                        //Update the name only if it changed
                        if (!nameVal.equals(mark.getName())) {
                            RalteRoApplication.getInstance().renameMark(mark, nameVal);
                        }
                    } else {
                        UiUtils.showAlert(getActivity(), R.string.mark_info__empty_mark);
                        v.setText(mark.getName());
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments are read on every start, so the mark and all fields are reloaded each time the
        // fragment becomes visible. Within this fragment, distance and bearing are computed only
        // at that point.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mark = arguments.getParcelable("selected_object");
            showMark(mark);
        }
    }

    /**
     * Shows info about the specified mark.
     *
     * @param mark Mark to show info about
     */
    private void showMark(Mark mark) {
        // Takes a route number for display state. A Go To click later takes another nextRouteId
        // rather than reusing this one.
        routeNumber = RalteRoApplication.getInstance().nextRouteId();
        routeName = String.format("%03d", routeNumber) + " Route";
        Location userLocation = RalteRoApplication.getInstance().getMainActivity().getLocation();
        // Stays null without a location fix, giving "-/-"; otherwise elements 0 and 1 are joined,
        // as distance "/" bearing.
        String[] dstBrg = null;
        if (userLocation != null) {
            dstBrg = LocationUtils.formatDistanceBearing(userLocation.getLatitude(), userLocation.getLongitude(),
                    mark.getLat(), mark.getLon());
        }
        latitudeField.setText(LocationUtils.formatLatitude(getActivity(), mark.getLat(), false));
        longitudeField.setText(LocationUtils.formatLongitude(getActivity(), mark.getLon(), false));
        dstBrgLabel.setText(dstBrg == null ? "-/-" : dstBrg[0] + "/" + dstBrg[1]);
        markNameField.setText(mark.getName());
    }

    /**
     * Initializes all views in this fragment.
     * In night mode, the backgrounds are set to black.
     *
     * @param root This fragment's root view
     */
    private void initViews(View root) {

        // Views must be bound here before onStart calls showMark, which writes into them.
        nameLabel = (TextView) root.findViewById(R.id.name_lbl);
        nameLabel.setFocusableInTouchMode(true);
        latitudeField = (EditText) root.findViewById(R.id.latitude);
        latitudeField.setOnEditorActionListener(this);
        longitudeField = (EditText) root.findViewById(R.id.longitude);
        longitudeField.setOnEditorActionListener(this);
        dstBrgLabel = (TextView) root.findViewById(R.id.dst_brg);
        markNameField = (EditText) root.findViewById(R.id.mark_name);
        markNameField.setOnEditorActionListener(this);

        //Set listeners
        TextView goToBtn = (TextView) root.findViewById(R.id.go_to);
        goToBtn.setOnClickListener(this);
        TextView deleteBtn = (TextView) root.findViewById(R.id.delete_mark);
        deleteBtn.setOnClickListener(this);
        TextView cancel = (TextView) root.findViewById(R.id.close_mark);
        cancel.setOnClickListener(this);


        // Any nonzero light state blackens the fields and their containers; zero leaves the
        // layout's own backgrounds.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            nameLabel.setBackgroundColor(Color.BLACK);
            latitudeField.setBackgroundColor(Color.BLACK);
            longitudeField.setBackgroundColor(Color.BLACK);
            dstBrgLabel.setBackgroundColor(Color.BLACK);
            markNameField.setBackgroundColor(Color.BLACK);

            root.findViewById(R.id.mark_info_view).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mark_info_inner_view).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mark_name_layout).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mark_delete_mark_layout).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mark_scroll_view).setBackgroundColor(Color.BLACK);
        }
    }

}
