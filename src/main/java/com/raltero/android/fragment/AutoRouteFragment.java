/*
 * Lets the user set up and start an automatic route calculation. The inputs are a wind grib, a
 * current grib and a polar, or a fixed engine speed instead of them, plus a start time. The route
 * arrives as the "selected_object" parcelable, from the fragment arguments in onStart or from
 * saved state in onCreateView. initViews loads the stored grib and polar selections and wires the
 * listeners, and refreshSelections fills in the start time and labels. Pressing create stores the
 * parsed start time on the route and runs CreateAutoRouteTask, whose callback either activates the
 * route or clears the start time and reports the error. When the light state setting is non-zero,
 * views use the Holo theme with black backgrounds.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.model.ActionSelector;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Polar;
import com.raltero.android.model.Route;
import com.raltero.android.model.Settings;
import com.raltero.android.util.ChartHitTester;
import com.raltero.android.util.ResultCallback;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.executer.CreateAutoRouteTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoRouteFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {


    /**
     * Settings object taken from the application when the fragment is constructed; the speed
     * entered here is written into it and persisted through saveSettings.
     */
    private Settings settings = RalteRoApplication.getInstance().getSettings();
    /**
     * Route being configured and changed in place (its start time) before the task runs; it must
     * be non-null before refreshSelections or the create button is used.
     */
    private Route route;
    /**
     * Wind grib, current grib and polar are loaded from GribTable and PolarTable in initViews and
     * set to null once an engine speed is entered; they are passed to the task exactly as they
     * stand, null included.
     */
    private Grib windGrib;
    private Grib currentGrib;
    private Polar polar;
    private TextView windGribText;
    private TextView currentGribText;
    private TextView polarText;
    private TextView startText;
    /**
     * Shows either the polar label or the stored speed with a " kn" suffix; on focus it switches
     * to the bare number for editing.
     */
    private EditText speedEdit;


    @Override
    public void onClick(View view) {
        // Dispatches on view id: the grib labels open the action panel, the polar label opens the
        // action selector, and the speed field and create button are handled here directly.
        switch (view.getId()) {

            case R.id.auto_route_wind_grib:
                RalteRoApplication.getInstance().showActionPanel(new ActionSelector(ActionSelector.Selector.GRIB_WIND_CHOOSER));
                break;
            case R.id.auto_route_current_grib:
                RalteRoApplication.getInstance().showActionPanel(new ActionSelector(ActionSelector.Selector.GRIB_CURRENT_CHOOSER));
                break;
            case R.id.auto_route_selected_polar:
                RalteRoApplication.getInstance().showActionSelector(new ActionSelector(ActionSelector.Selector.POLAR_CHOOSER));

                break;
            case R.id.auto_route_speed_by_engine:
                // The field is only cleared here; the new speed is parsed and stored later, in
                // onEditorAction, when the user presses done.
                speedEdit.setText("");
                break;
            case R.id.auto_route_create:

                try {
                    // The start time is read back from the label, so the text must match the
                    // "yyyy-MM-dd HH:mm" pattern that formatDate writes; if parsing throws,
                    // control jumps to the catch and no task is built.
                    String dateStr = startText.getText().toString();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = formatter.parse(dateStr);
                    route.setStartTime(date);

                    ResultCallback callback = new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            Log.i("AutoRoute", "Finnished calculating the autoroute");
                            Route route = (Route) result;
                            // An error code of 0 means the calculation succeeded; any other value
                            // is passed to CreateAutoRouteTask.showMsg.
                            if (route.getAutoRouteError() == 0) {

                                // On success the waypoint nearest the main activity's current
                                // location is selected, the route is marked active, chart edit
                                // mode is turned off, settings are saved and the route instrument
                                // is redrawn.
                                ChartHitTester.selectNearestWaypoint(RalteRoApplication.getInstance().getMainActivity().getLocation());

                                Settings settings = RalteRoApplication.getInstance().getSettings();
                                settings.setRoute_activated(true);
                                settings.setEdit_route_chart_mode(false);
                                RalteRoApplication.getInstance().saveSettings(settings);
                                RalteRoApplication.getInstance().getMainActivity().refreshRouteInstrument();

                            } else {
                                // The qualified name targets this fragment's route, not the
                                // result, which shadows the field name here. Clearing its start
                                // time makes the next refreshSelections fill in the current time
                                // again.
                                AutoRouteFragment.this.route.setStartTime(null);
                                CreateAutoRouteTask.showMsg(route.getAutoRouteError());
                            }
                        }
                    };

                    // The task takes the main activity, the route with its new start time, both
                    // gribs and the polar as they are at the moment of the click.
                    CreateAutoRouteTask task = new CreateAutoRouteTask(RalteRoApplication.getInstance().getMainActivity(), route, windGrib, currentGrib, polar, callback);
                    task.execute();

                } catch (Exception e) {
                }


                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // A non-zero light state selects the dark presentation: the inflater is cloned with the
        // Holo theme and the root view is painted black.
        if (0 != settings.getSelected_light_state()) {
            LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = themedInflater.inflate(R.layout.dialog_auto_route, container, false);
            view.setBackgroundColor(Color.BLACK);

        } else {
            view = inflater.inflate(R.layout.dialog_auto_route, container, false);
        }
        // A route from saved state is used here, but onStart replaces it again whenever the
        // fragment arguments are present.
        if (savedInstanceState != null) {
            route = savedInstanceState.getParcelable("selected_object");
        }

        // initViews has to run here, before onStart, because refreshSelections writes to the views
        // it binds.
        initViews(view);
        return view;
    }


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the done action is handled and consumed; every other action returns false so that
        // the default editor handling still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            UiUtils.hideKeyboard(getActivity(), view.getWindowToken());

            if (view == speedEdit) {
                // Starts from the stored speed, so input that fails to parse leaves the setting
                // unchanged.
                double speed = settings.getBoat_setting_speed();
                try {
                    // The " kn" suffix added below is removed before parsing. For example, "6.5
                    // kn" gives 6.5. Text that does not parse keeps the stored speed, which is
                    // shown again.
                    String s = view.getText().toString().trim().replace("kn", "");
                    speed = Double.parseDouble(s);
                    settings.setBoat_setting_speed(speed);
                } catch (Exception ex) {
                }
                if (view == speedEdit) {
                    // The speed is shown again with its suffix, e.g. 6.5 becomes "6.5 kn", and is
                    // stored in settings.
                    speedEdit.setText(String.valueOf(speed) + " kn");
                    settings.setBoat_setting_speed(speed);
                    // A fixed engine speed replaces the polar, so any polar selected in the table
                    // is unselected and saved, the field is cleared and the label goes back to the
                    // select prompt.
                    PolarTable polarTable = new PolarTable();
                    Polar selectedPolar = polarTable.getSelectedPolar();
                    if (selectedPolar != null) {
                        selectedPolar.setSelected(false);
                        polarTable.updatePolar(selectedPolar, selectedPolar.getName());
                        polar = null;
                        polarText.setText(getResources().getString(R.string.auto_route__lbl__selected_polar) + ":   <- select ->");
                    }

                    // Both the wind and the current grib are unselected in the table in the same
                    // way, and their fields are set to null.
                    GribTable gribTable = new GribTable();
                    Grib grib = gribTable.getSelectedWindGrib();
                    if (grib != null) {
                        grib.setSelected(false);
                        gribTable.updateGrib(grib, grib.getName());
                        windGrib = null;
                    }
                    grib = gribTable.getSelectedCurrentGrib();
                    if (grib != null) {
                        grib.setSelected(false);
                        gribTable.updateGrib(grib, grib.getName());
                        currentGrib = null;
                    }
                    // The grib labels are reset even when neither grib was selected.
                    windGribText.setText(getResources().getString(R.string.auto_route__lbl__wind_grib) + ":   <- select ->");
                    currentGribText.setText(getResources().getString(R.string.auto_route__lbl__current_grib) + ":   <- select ->");
                }
            }
            // Settings are saved for any done action, including one from a view other than the
            // speed field.
            RalteRoApplication.getInstance().saveSettings(settings);
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without arguments the route is left as it was and refreshSelections is not called, so
        // the start label and the selection labels are not refreshed.
        Bundle b = this.getArguments();
        if (b != null) {
            route = b.getParcelable("selected_object");
            refreshSelections();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Repeats the black background on the root view and also sets the activity theme to Holo
        // when the light state is non-zero.
        if (0 != settings.getSelected_light_state()) {

            getView().setBackgroundColor(Color.BLACK);
            getActivity().setTheme(android.R.style.Theme_Holo);
        }
    }

    /**
     * Binds the views, registers this fragment as the click and editor listener, reads the current
     * selections from storage and sets each label to either the selected name or the select
     * prompt.
     */
    private void initViews(View view) {
        windGribText = (TextView) view.findViewById(R.id.auto_route_wind_grib);
        currentGribText = (TextView) view.findViewById(R.id.auto_route_current_grib);
        polarText = (TextView) view.findViewById(R.id.auto_route_selected_polar);
        startText = (TextView) view.findViewById(R.id.auto_route_start);
        speedEdit = (EditText) view.findViewById(R.id.auto_route_speed_by_engine);

        speedEdit.setOnEditorActionListener(this);
        // On focus the field shows the plain stored number, e.g. "6.5" rather than "6.5 kn", ready
        // for editing.
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    speedEdit.setText(String.valueOf(settings.getBoat_setting_speed()));
                }
            }
        });
        view.findViewById(R.id.auto_route_create).setOnClickListener(this);

        windGribText.setOnClickListener(this);
        currentGribText.setOnClickListener(this);
        polarText.setOnClickListener(this);
        // Selections are read from storage every time the view is created, so choices made
        // elsewhere appear here.
        GribTable gribTable = new GribTable();
        windGrib = gribTable.getSelectedWindGrib();
        currentGrib = gribTable.getSelectedCurrentGrib();

        PolarTable polarTable = new PolarTable();
        polar = polarTable.getSelectedPolar();

        if (windGrib != null) {
            String text = getResources().getString(R.string.auto_route__lbl__wind_grib)+":"+windGrib.getName();
            windGribText.setText(text);
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__wind_grib)+getResources().getString(R.string.auto_route__lbl__select_title);
            windGribText.setText(text);

        }

        if (currentGrib != null) {
            String text = getResources().getString(R.string.auto_route__lbl__current_grib)+":"+currentGrib.getName();
            currentGribText.setText(text);
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__current_grib)+getResources().getString(R.string.auto_route__lbl__select_title);
            currentGribText.setText(text);
        }

        // With a polar selected, the speed field shows the polar label instead of a number;
        // without a polar it shows the stored speed, e.g. "6.5 kn".
        if (polar != null) {
             String text = getResources().getString(R.string.auto_route__lbl__selected_polar)+":"+polar.getName();
            polarText.setText(text);
            speedEdit.setText(getResources().getString(R.string.auto_route__lbl__polar));
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__selected_polar)+getResources().getString(R.string.auto_route__lbl__select_title);
            polarText.setText(text);
            speedEdit.setText(String.valueOf(settings.getBoat_setting_speed()) + " kn");
        }


        // In dark mode each label and the speed field also get black backgrounds to match the root
        // view.
        if (0 != settings.getSelected_light_state()) {
            windGribText.setBackgroundColor(Color.BLACK);
            currentGribText.setBackgroundColor(Color.BLACK);
            polarText.setBackgroundColor(Color.BLACK);
            startText.setBackgroundColor(Color.BLACK);
            speedEdit.setBackgroundColor(Color.BLACK);
        }
    }

    private void refreshSelections() {
        // A missing start time defaults to now, which gives the create action a parsable time in
        // the start label.
        if (route.getStartTime() == null) {
            route.setStartTime(new Date());
        }

        startText.setText(formatDate(route.getStartTime()));

        // Uses the in-memory fields rather than reloading from the tables, so it reflects any
        // nulls set in onEditorAction.
        if (polar != null) {
            String text = getResources().getString(R.string.auto_route__lbl__selected_polar)+":"+polar.getName();
            polarText.setText(text);
            speedEdit.setText(getResources().getString(R.string.auto_route__lbl__polar));
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__selected_polar)+getResources().getString(R.string.auto_route__lbl__select_title);
            polarText.setText(text);
            speedEdit.setText(String.valueOf(settings.getBoat_setting_speed()) + " kn");
        }

        if (windGrib != null) {
            String text = getResources().getString(R.string.auto_route__lbl__wind_grib)+":"+windGrib.getName();
            windGribText.setText(text);
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__wind_grib)+getResources().getString(R.string.auto_route__lbl__select_title);
            windGribText.setText(text);
        }

        if (currentGrib != null) {
            String text = getResources().getString(R.string.auto_route__lbl__current_grib)+":"+currentGrib.getName();
            currentGribText.setText(text);
        } else {
            String text = getResources().getString(R.string.auto_route__lbl__current_grib)+getResources().getString(R.string.auto_route__lbl__select_title);
            currentGribText.setText(text);
        }
    }

    private String formatDate(Date date) {
        // Same pattern as the parser in onClick, so the text can be parsed back; seconds are
        // dropped and the default locale and time zone apply.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }
}
