/*
 * Shows a GRIB time readout, two wind readouts and a tide water-level readout, and resizes the
 * whole widget to fit. initViews must run first, once the child views exist, because every other
 * method uses the TextView fields it looks up. It starts with the GRIB and tide sections hidden
 * and picks the tide label from the depth unit setting. setGribViewVisible and setTideChartVisible
 * toggle the two sections, updateGribWind asks ChartLibrary for the wind at given coordinates, and
 * applyTextColors reapplies the color chosen from the light-state setting.
 */
package com.raltero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GribTideLayout extends LinearLayout {

    private LinearLayout gribViewGroup;

    private TextView gribTimeView;
    private TextView gribGwdView;
    private TextView gribGwsView;
    private TextView tideWaterLevelView;

    private TextView tideWaterLevelLabel;
    private TextView gribTimeLabel;
    private TextView gribGwdLabel;
    private TextView gribGwsLabel;

    private int textColor;

    public GribTideLayout(Context context) {
        super(context);
    }

    public GribTideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks textColor from the light-state setting: states 1 and 2 both use
     * instrument_bg_color_day, and any other value uses instrument_stroke_color_dusk. It then asks
     * the application to refresh navigation, so each applyTextColors call also triggers that
     * refresh.
     */
    private void applyLightColors() {
        int state = RalteRoApplication.getInstance().getSettings().getSelected_light_state();
        switch (state) {
            case 1:
                textColor = getResources().getColor(R.color.instrument_bg_color_day);
                break;
            case 2:
                textColor = getResources().getColor(R.color.instrument_bg_color_day);
                break;
            default:
                textColor = getResources().getColor(R.color.instrument_stroke_color_dusk);
        }
        RalteRoApplication.getInstance().refreshNavigation();
    }

    public void initViews() {
        gribViewGroup = (LinearLayout) findViewById(R.id.grib_view_group);
        gribTimeView = (TextView) findViewById(R.id.instrument_grib_time);
        gribGwdView = (TextView) findViewById(R.id.instrument_grib_gwd);
        gribGwsView = (TextView) findViewById(R.id.instrument_grib_gws);
        tideWaterLevelView = (TextView) findViewById(R.id.instrument_tide_water_level);
        tideWaterLevelLabel = (TextView) findViewById(R.id.instrument_tide_water_level_lbl);
        gribTimeLabel = (TextView) findViewById(R.id.instrument_grib_time_lbl);
        gribGwdLabel = (TextView) findViewById(R.id.instrument_grib_gwd_lbl);
        gribGwsLabel = (TextView) findViewById(R.id.instrument_grib_gws_lbl);

        // depth unit 1 means feet
        boolean isDepth_feet = RalteRoApplication.getInstance().getSettings().getSelected_unit_depth() == 1;
        if (isDepth_feet) {
            tideWaterLevelLabel.setText(getResources().getText(R.string.top_bar__lbl__tide_waterlevel_feet));
        } else {
            tideWaterLevelLabel.setText(getResources().getText(R.string.top_bar__lbl__tide_waterlevel_meter));
        }

        // The group is made visible and then hidden by setGribViewVisible(false), so after init
        // the GRIB time, the wind readouts and the tide readout are all GONE and the widget is 60
        // dp tall.
        gribViewGroup.setVisibility(VISIBLE);
        setGribViewVisible(false);
        setTideChartVisible(false);
    }

    /**
     * Only the GRIB labels and values are recolored; the tide readout and its label keep their
     * existing text color.
     */
    public void applyTextColors() {
        applyLightColors();
        gribTimeLabel.setTextColor(textColor);
        gribTimeView.setTextColor(textColor);
        gribGwsLabel.setTextColor(textColor);
        gribGwsView.setTextColor(textColor);
        gribGwdView.setTextColor(textColor);
        gribGwdLabel.setTextColor(textColor);
    }

    /**
     * Touches only the two wind readouts and their labels; the time row follows setGribViewVisible
     * instead.
     */
    public void setGribInstrumentVisibility(boolean visible) {
        gribGwdLabel.setVisibility(visible ? VISIBLE : GONE);
        gribGwdView.setVisibility(visible ? VISIBLE : GONE);
        gribGwsLabel.setVisibility(visible ? VISIBLE : GONE);
        gribGwsView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Uses one decimal place in the default locale, e.g. 2.345f becomes "2.3"; some locales print
     * a comma as the separator.
     */
    public void setTideWaterLevel(float waterLevel) {
        this.tideWaterLevelView.setText(String.format("%.1f", waterLevel));
    }

    /**
     * Wind is shown only in GRIB chart mode, when visible, with a non-null array holding at
     * least two coordinates.
     */
    public void updateGribWind(int visibility, double[] coords) {
        if (!RalteRoApplication.getInstance().getSettings().isGrib_chart_mode()) {
            setGribInstrumentVisibility(false);
            return;
        }
        if ((visibility != VISIBLE) || (coords == null)) {
            setGribInstrumentVisibility(false);
            return;
        }
        // coords[0] and coords[1] are passed as the position, so the array needs at least two
        // elements. The time comes from the main activity's current GRIB time.
        double[] result = ChartLibrary.getWind(RalteRoApplication.getInstance().getMainActivity().getGribTime(), coords[0], coords[1]);

        // A negative first element counts as no data and hides the wind readouts. Otherwise a
        // result of {5.26, 270.4} shows "5.3m/s" and "270°".
        if (result[0] >= 0) {
            setGribInstrumentVisibility(true);
            gribGwsView.setText(String.format("%.1f", result[0]) + "m/s");
            gribGwdView.setText(String.format("%.0f", result[1]) + "°");
        } else {
            setGribInstrumentVisibility(false);
        }
    }

    /**
     * Showing or hiding this section also hides the wind readouts, so updateGribWind must run
     * again after the section is shown.
     */
    public void setGribViewVisible(boolean visible) {
        gribViewGroup.setVisibility(visible ? VISIBLE : GONE);
        gribTimeView.setVisibility(visible ? VISIBLE : GONE);
        gribTimeLabel.setVisibility(visible ? VISIBLE : GONE);
        gribViewGroup.setVisibility(visible ? VISIBLE : GONE);
        setGribInstrumentVisibility(false);
    }

    /**
     * time is in seconds since the epoch and is multiplied by 1000 for Date. Formatting uses the
     * default time zone and locale, e.g. time 0 in UTC shows "00:00" with the label "THU".
     */
    public void setInstrumentGribTime(long time) {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dayFormatter = new SimpleDateFormat("EEE");
        Date date = new Date(time*1000);
        String gribTime = timeFormatter.format(date);
        String gribTimeDay = dayFormatter.format(date);
        gribTimeView.setText(gribTime);
        gribTimeLabel.setText(gribTimeDay.toUpperCase());
    }

    public void setTideChartVisible(boolean visible) {
        tideWaterLevelView.setVisibility(visible ? VISIBLE : GONE);
        tideWaterLevelLabel.setVisibility(visible ? VISIBLE : GONE);
        // Needs existing layout params, because null params would throw here. The widget is 250 dp
        // tall while the tide chart shows and 60 dp otherwise.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = (int) UiUtils.dpToPx(visible?250.f:60.f);
        setLayoutParams(params);
    }

}
