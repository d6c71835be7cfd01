/*
 * Shows a bar of navigation instrument boxes over the chart and arranges them in wrapping rows.
 * After the child views exist, bindViews must run once. It looks up every box and text view, sets
 * visibility from Settings and applies the light-state backgrounds and text colour, and the other
 * methods rely on those looked-up views. Callers then push data through the update and
 * setInstrument methods, which format position, heading, course, speed, track, mark, route, MOB,
 * cursor, depth and weather values into the text views and show or hide whole rows. These methods
 * share the last received Location, which the cursor row reads for its distance and bearing.
 * onMeasure packs visible children left to right, wraps when a row is full, and stores the tallest
 * child height, which onLayout then gives to every row.
 */
package com.raltero.android.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.nmea.NmeaValue;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.ChartHitTester;
import com.raltero.android.util.LocationUtils;

/**
 * Extends LinearLayout but replaces its measuring and placing with its own row wrapping; the last
 * child is not treated as a bar box but is stretched over the whole display.
 */
public class TopBarLayout extends LinearLayout {

    /**
     * Drawable ids for highlighted and normal boxes plus the shared text colour. They are filled
     * only by applyDayNightColors, so they stay 0 until bindViews or applyInstrumentColors has
     * run. updateHeading, updateDepth and setInstrumentPosition read them later.
     */
    private int alertBoxRes, defaultBoxRes, textColor;

    private LinearLayout aisViewGroup, gpsViewGroup, markViewGroup, routeViewGroup;
    private LinearLayout cursorViewGroup, mobViewGroup, dbtDataGroup, weatherViewGroup, awsDataGroup, widDataGroup;
    private LinearLayout htdDataGroup, cogDataGroup, sogDataGroup, trkDataGroup;
    /**
     * Tallest visible child height from the last onMeasure pass; onLayout gives every row this
     * height, so it relies on measuring having happened first.
     */
    private int rowHeight;
    private TextView awsText, widText, hdtText;
    private TextView aisHeader, gpsHeader, markHeader, routeHeader, curHeader, mobHeader;
    private TextView hdtLabel, cogLabel, sogLabel, trkLabel, mobDistanceLabel, mobBearingLabel;
    private TextView markDistanceLabel,markBearingLabel, routeDistanceLabel, routeBearingLabel, routeXteLabel;
    private TextView curDistanceLabel, curBearingLabel, otherDbtLabel;
    private TextView cogText, sogText, trkText, markDistance, markBearing, routeDistance, routeBearing,
            routeXte, curDistance, curBearing, mobDistance, mobBearing, otherDbt;

    /**
     * Last fix handed to a setter. updateMark, setInstrumentMobData, setInstrumentPosition and
     * setInstrumentRouteData store null too, while setInstrumentCOG and setInstrumentSOG skip
     * null; updateCursorData only reads it.
     */
    private Location location;

    /**
     * constructor used by java code
     */
    public TopBarLayout(Context context) {
        // No view lookup happens here; bindViews must be called before any other method touches
        // the bar's views.
        super(context);
    }

    /**
     * Maps the selected light state to resources. Values 1 and 2 both pick the dusk box drawables
     * with the day instrument colour, and any other value picks the day boxes with the dusk stroke
     * colour. It only fills the fields; applyInstrumentColors paints them onto the views.
     */
    private void applyDayNightColors () {
        int day_light_type = RalteRoApplication.getInstance().getSettings().getSelected_light_state();
        switch (day_light_type) {
            case 1:
                defaultBoxRes = R.drawable.dusk_default_box;
                alertBoxRes = R.drawable.dusk_red_box;
                textColor = getResources().getColor(R.color.instrument_bg_color_day);
                break;
            case 2:
                defaultBoxRes = R.drawable.dusk_default_box;
                alertBoxRes = R.drawable.dusk_red_box;
                textColor = getResources().getColor(R.color.instrument_bg_color_day);
                break;
            default:
                defaultBoxRes = R.drawable.day_default_box;
                alertBoxRes = R.drawable.day_red_box;
                textColor = getResources().getColor(R.color.instrument_stroke_color_dusk);
                break;
        }
        RalteRoApplication.getInstance().refreshNavigation();
    }

    /**
     * Must run after the children exist, because findViewById searches this view's own hierarchy;
     * an id that is not found leaves a null field that later setters dereference. It finishes by
     * applying visibility and colours so the bar matches Settings from the start.
     */
    public void bindViews() {
        aisViewGroup = (LinearLayout) findViewById(R.id.ais_view_group);
        mobViewGroup = (LinearLayout) findViewById(R.id.mob_view_group);
        gpsViewGroup = (LinearLayout) findViewById(R.id.gps_view_group);
        markViewGroup = (LinearLayout) findViewById(R.id.mark_view_group);
        routeViewGroup = (LinearLayout) findViewById(R.id.route_view_group);
        cursorViewGroup = (LinearLayout) findViewById(R.id.cursor_view_group);
        dbtDataGroup = (LinearLayout) findViewById(R.id.dbt_data_group);
        weatherViewGroup = (LinearLayout) findViewById(R.id.weather_view_group);
        htdDataGroup = (LinearLayout) findViewById(R.id.htd_data_group);
        cogDataGroup = (LinearLayout) findViewById(R.id.cog_data_group);
        sogDataGroup = (LinearLayout) findViewById(R.id.sog_data_group);
        trkDataGroup = (LinearLayout) findViewById(R.id.trk_data_group);
        awsDataGroup = (LinearLayout) findViewById(R.id.aws_data_group);
        widDataGroup = (LinearLayout) findViewById(R.id.wid_data_group);

        aisHeader = (TextView) findViewById(R.id.instrument_ais_header);
        gpsHeader = (TextView) findViewById(R.id.instrument_gps_header);
        mobHeader = (TextView) findViewById(R.id.instrument_mob_header);
        markHeader = (TextView) findViewById(R.id.instrument_mark_header);
        routeHeader = (TextView) findViewById(R.id.instrument_route_header);
        curHeader = (TextView) findViewById(R.id.instrument_cur_header);
        hdtText = (TextView) findViewById(R.id.instrument_gps_hdt);
        cogText = (TextView) findViewById(R.id.instrument_gps_cog);
        sogText = (TextView) findViewById(R.id.instrument_gps_sog);
        trkText = (TextView) findViewById(R.id.instrument_gps_trk);
        markDistance = (TextView) findViewById(R.id.instrument_mrk_dst);
        markBearing = (TextView) findViewById(R.id.instrument_mrk_brg);
        routeDistance = (TextView) findViewById(R.id.instrument_rte_dst);
        routeBearing = (TextView) findViewById(R.id.instrument_rte_brg);
        routeXte = (TextView) findViewById(R.id.instrument_rte_xte);
        mobDistance = (TextView) findViewById(R.id.instrument_mob_dst);
        mobBearing = (TextView) findViewById(R.id.instrument_mob_brg);
        curDistance = (TextView) findViewById(R.id.instrument_cur_dst);
        curBearing = (TextView) findViewById(R.id.instrument_cur_brg);
        otherDbt = (TextView) findViewById(R.id.instrument_other_dbt);

        hdtLabel = (TextView) findViewById(R.id.instrument_gps_hdt_lbl);
        cogLabel = (TextView) findViewById(R.id.instrument_gps_cog_lbl);
        sogLabel = (TextView) findViewById(R.id.instrument_gps_sog_lbl);
        trkLabel = (TextView) findViewById(R.id.instrument_gps_trk_lbl);
        markDistanceLabel = (TextView) findViewById(R.id.instrument_mrk_dst_lbl);
        markBearingLabel = (TextView) findViewById(R.id.instrument_mrk_brg_lbl);
        routeDistanceLabel = (TextView) findViewById(R.id.instrument_rte_dst_lbl);
        routeBearingLabel = (TextView) findViewById(R.id.instrument_rte_brg_lbl);
        routeXteLabel = (TextView) findViewById(R.id.instrument_rte_xte_lbl);
        curDistanceLabel = (TextView) findViewById(R.id.instrument_cur_dst_lbl);
        curBearingLabel = (TextView) findViewById(R.id.instrument_cur_brg_lbl);
        mobDistanceLabel = (TextView) findViewById(R.id.instrument_mob_dst_lbl);
        mobBearingLabel = (TextView) findViewById(R.id.instrument_mob_brg_lbl);
        otherDbtLabel = (TextView) findViewById(R.id.instrument_other_dbt_lbl);

        awsText = (TextView) findViewById(R.id.instrument_weatherstation_aws);
        widText = (TextView) findViewById(R.id.instrument_weatherstation_wid);

        updateInstrumentVisibility();
        applyInstrumentColors();
    }

    /**
     * Recomputes each group's visibility from Settings alone and leaves the AIS and cursor groups
     * as they are; setGribInstrumentVisibility calls it to restore the bar after GRIB mode.
     */
    public void updateInstrumentVisibility() {

        Settings settings = RalteRoApplication.getInstance().getSettings();
        // The GPS box stays shown while at least one of its four rows is enabled, so enabling only
        // speed still shows the box with just the SOG row.
        boolean gps_group_visible = settings.isInstruments_heading_enabled()
                || settings.isInstruments_course_enabled()
                || settings.isInstruments_speed_enabled()
                || settings.isInstruments_current_track_enabled();

        gpsViewGroup.setVisibility(gps_group_visible ? VISIBLE : GONE);
        htdDataGroup.setVisibility(settings.isInstruments_heading_enabled() ? VISIBLE : GONE);
        cogDataGroup.setVisibility(settings.isInstruments_course_enabled() ? VISIBLE : GONE);
        sogDataGroup.setVisibility(settings.isInstruments_speed_enabled() ? VISIBLE : GONE);
        trkDataGroup.setVisibility(settings.isInstruments_current_track_enabled() ? VISIBLE : GONE);

        // Route and mark rows need both their setting and live data: an activated route, or a
        // selected mark.
        routeViewGroup.setVisibility(settings.isInstruments_route_data_enabled()
                && settings.isRoute_activated() ? VISIBLE : GONE);
        markViewGroup.setVisibility(settings.isInstruments_mark_data_enabled()
                && RalteRoApplication.getInstance().getMarks().getSelectedMark() != null ? VISIBLE : GONE);
        mobViewGroup.setVisibility(settings.isMob_enabled() ? VISIBLE : GONE);
        dbtDataGroup.setVisibility(settings.isInstruments_dbt_enabled() ? VISIBLE : GONE);

        boolean weather_station_visible = settings.isInstruments_weatherstation_aws_data_enabled()||
                settings.isInstruments_weatherstation_wid_data_enabled();
        weatherViewGroup.setVisibility(weather_station_visible ? VISIBLE : GONE);
        awsDataGroup.setVisibility(settings.isInstruments_weatherstation_aws_data_enabled() ? VISIBLE : GONE);
        widDataGroup.setVisibility(settings.isInstruments_weatherstation_wid_data_enabled() ? VISIBLE : GONE);

    }

    /**
     * Re-reads the light state first, then repaints. Within this method the MOB and AIS boxes get
     * the alert drawable, the other listed boxes get the default one, and every listed header,
     * value and label gets the single text colour.
     */
    public void applyInstrumentColors() {

        applyDayNightColors();
        mobViewGroup.setBackgroundResource(alertBoxRes);
        gpsViewGroup.setBackgroundResource(defaultBoxRes);
        markViewGroup.setBackgroundResource(defaultBoxRes);
        routeViewGroup.setBackgroundResource(defaultBoxRes);
        cursorViewGroup.setBackgroundResource(defaultBoxRes);
        dbtDataGroup.setBackgroundResource(defaultBoxRes);
        aisViewGroup.setBackgroundResource(alertBoxRes);

        aisHeader.setTextColor(textColor);
        gpsHeader.setTextColor(textColor);
        mobHeader.setTextColor(textColor);
        markHeader.setTextColor(textColor);
        routeHeader.setTextColor(textColor);
        curHeader.setTextColor(textColor);
        hdtText.setTextColor(textColor);
        cogText.setTextColor(textColor);
        sogText.setTextColor(textColor);
        trkText.setTextColor(textColor);
        markDistance.setTextColor(textColor);
        markBearing.setTextColor(textColor);
        routeDistance.setTextColor(textColor);
        routeBearing.setTextColor(textColor);
        routeXte.setTextColor(textColor);
        curDistance.setTextColor(textColor);
        curBearing.setTextColor(textColor);
        mobDistance.setTextColor(textColor);
        mobBearing.setTextColor(textColor);
        hdtLabel.setTextColor(textColor);
        cogLabel.setTextColor(textColor);
        sogLabel.setTextColor(textColor);
        trkLabel.setTextColor(textColor);
        markDistanceLabel.setTextColor(textColor);
        markBearingLabel.setTextColor(textColor);
        routeDistanceLabel.setTextColor(textColor);
        routeBearingLabel.setTextColor(textColor);
        routeXteLabel.setTextColor(textColor);
        curDistanceLabel.setTextColor(textColor);
        curBearingLabel.setTextColor(textColor);
        mobDistanceLabel.setTextColor(textColor);
        mobBearingLabel.setTextColor(textColor);
        otherDbtLabel.setTextColor(textColor);
        otherDbt.setTextColor(textColor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Wrapping here tests against the full width r - l, while onMeasure tests against the
        // padded width, so both can start a new row at different children when padding is set.
        final int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division by the 160 dpi baseline gives a whole-pixel scale: 480 dpi gives 3 and
        // 320 gives 2. 240 dpi gives 1 because 1.5 truncates, and densities below 160 give 0.
        final int separator = 1 * (dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

        // The loop bound leaves out the final child, which is placed separately below over the
        // whole display.
        for (int i = 0; i < getChildCount() - 1; i++) {
            int lxpos = xpos;
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childw = child.getMeasuredWidth();
                // A wrapped row starts rowHeight minus separator lower, so vertically stacked
                // boxes share a border line. Example: with rowHeight 60, separator 2 and no top
                // padding, the second row starts at 58.
                if (xpos + childw > width) {
                    xpos = getPaddingLeft();
                    ypos = ypos + rowHeight - separator;
                    lxpos = xpos;
                }

                // Each box is stretched separator pixels past its measured width, while xpos
                // advances only by that width, so neighbouring boxes overlap by the separator.
                child.layout(lxpos, ypos, xpos + childw + separator, ypos + rowHeight);
                xpos += childw;
            }
        }
        // Full size layout used for cursor events
        View child = getChildAt(getChildCount() - 1);
        // Uses the display size in pixels from this view's origin, independent of the size this
        // view measured for itself.
        child.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    @SuppressLint("Assert")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both sizes exclude padding; the width becomes the measured width below.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                - getPaddingRight();
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
                - getPaddingBottom();

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        final int childCount = getChildCount();

        // Measure all children
        final int childHeightMeasureSpec;
        // Children receive the parent's height mode with the padded height; an UNSPECIFIED parent
        // height is passed on as UNSPECIFIED with size 0.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight,
                    MeasureSpec.EXACTLY);
        }
        else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        // Reset on each pass so a child that shrank or was hidden since the last pass no longer
        // counts.
        rowHeight = 0;
        // Unlike onLayout, this loop includes the last child, so its measured width and height
        // also feed rowHeight and the wrapping count.
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each child may take at most the available width; its height follows the spec
                // chosen above.
                child.measure(
                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                        childHeightMeasureSpec);

                final int childw = child.getMeasuredWidth();
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());

                // If the current item exceeds our width allowance, wrap to a new row
                if (xpos + childw > availableWidth) {
                    xpos = getPaddingLeft();
                    ypos += rowHeight;
                }
                xpos += childw;
            }
        }

        // Set our dimensions that we calculated above.
        // Since our parent instructed us to be the width that they set...
        int width = availableWidth;
        // Height is what it sounds like - either the desired height we
        // calculated, or smaller if the parent set a smaller one.
        // rowHeight will equal our smallest possible height (i.e. one
        // row of items)
        int height;
        // For the example above, UNSPECIFIED gives 40 + 40 = 80. AT_MOST caps that at
        // availableHeight, and EXACTLY takes availableHeight as is.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = ypos + rowHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = ypos + rowHeight < availableHeight ? ypos + rowHeight : availableHeight;
        }
        else {
            height = availableHeight;
        }

        // Five pixels are added in every mode after that choice, so EXACTLY with availableHeight
        // 100 measures 105.
        setMeasuredDimension(width, height + 5);
    }

    /**
     * Constructor used when the view is inflated from XML; as with the other one, the fields stay
     * null until bindViews.
     */
    public TopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Row numbers map to groups: 2 route, 3 mark, 4 MOB, 5 cursor. Any other number does nothing.
     */
    private void setRowVisibility(int row, int visibility) {
        switch (row) {
            case 2: routeViewGroup.setVisibility(visibility); break;
            case 3: markViewGroup.setVisibility(visibility);break;
            case 4: mobViewGroup.setVisibility(visibility); break;
            case 5: cursorViewGroup.setVisibility(visibility); break;
            default: break;
        }
    }

    public void updateCursorData (int visibility, double[] coords ) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // When cursor data is off or the chart is in GRIB mode, the cursor row keeps whatever
        // visibility it had before.
        if (!settings.isInstruments_cursor_data_enabled() || settings.isGrib_chart_mode()) {
            return;
        }
        setRowVisibility(5, visibility);
        switch (visibility) {
            // coords[0] is latitude and coords[1] longitude.
            case View.VISIBLE:
                // coords needs at least two entries; the header shows both formatted coordinates
                // separated by a space.
                String cursorHeaderText = LocationUtils.formatLatitude(getContext(), coords[0], true) + " ";
                cursorHeaderText += LocationUtils.formatLongitude(getContext(), coords[1], true);
                curHeader.setText(cursorHeaderText);

                // Without a stored fix, the header still updates but the distance and bearing keep
                // their previous text.
                if (location != null) {
                    String[] results = LocationUtils.formatDistanceBearing(location.getLatitude(),
                            location.getLongitude(), coords[0], coords[1]);
                    curDistance.setText(results[0]);
                    curBearing.setText(results[1]);
                }
                break;
            default: break;
        }
    }

    /**
     * is_nmea is unboxed, so it must not be null. A disabled heading hides its row and stops.
     */
    public void updateHeading(double heading, Boolean is_nmea) {

        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (!settings.isInstruments_heading_enabled()) {
            htdDataGroup.setVisibility(View.GONE);
            return;
        }
        // NMEA input shows the word NMEA on the alert drawable. Otherwise resource 0 clears the
        // background and the heading is shown as three whole digits: 5.4 gives 005, and 359.6
        // rounds to 360.
        if (is_nmea) {
            if (hdtText != null) {
                hdtText.setText("NMEA");
                htdDataGroup.setBackgroundResource(alertBoxRes);
            }
        } else {
            htdDataGroup.setBackgroundResource(0);
            hdtText.setText(String.format("%03.0f", heading) + getContext().getString(R.string.degree_symbol));
        }
    }

    public void updateDepth(NmeaValue dbt, Boolean is_nmea) {

        String signed_unit = "";
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // A disabled depth setting hides the depth group and returns; is_nmea, unboxed below, must
        // not be null.
        if (!settings.isInstruments_dbt_enabled()) {
            dbtDataGroup.setVisibility(View.GONE);
            return;
        }
        if (is_nmea) {
            if (otherDbt != null) {
                otherDbt.setText("NMEA");
                dbtDataGroup.setBackgroundResource(alertBoxRes);

            }
        } else {
            dbtDataGroup.setBackgroundResource(defaultBoxRes);
            if (settings.getSoundingsInFeet())
                signed_unit = "ft";
            else
                signed_unit = "m";

            // The dbt value's magneticVariation field is treated as metres. Feet come from
            // dividing by 0.3048 and truncating, so 3.0 gives 9.84, shown as 9ft. The metre form
            // keeps one decimal, so 12.34 shows as 12.3m.
            if (settings.getSoundingsInFeet()){
                int dbt_in_ft = (int) ((dbt.magneticVariation / 0.3048));
                otherDbt.setText( dbt_in_ft + signed_unit);
            } else {
                otherDbt.setText(String.format("%03.1f", dbt.magneticVariation) + signed_unit);
            }
            return;
        }
    }

    /**
     * Stores the fix before the null check, so even a call with no mark updates what the cursor
     * row uses.
     */
    public void updateMark(Mark selectedMark, Location location) {
        this.location = location;
        // A null mark returns before any view changes, leaving the mark row as it was.
        if (selectedMark == null) {
            return;
        }
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // GRIB chart mode hides the mark row. Otherwise the row is shown with the mark name, or
        // empty text when the mark has no name.
        if (settings.isGrib_chart_mode() || selectedMark == null) {
            setRowVisibility(3, View.GONE);
        } else {
            setRowVisibility(3, View.VISIBLE);
            String markHeaderText = selectedMark.getName() == null ? "" : selectedMark.getName();
            markHeader.setText(markHeaderText);

            // set default text values in case there is no GPS fix.
            String[] results = null;
            if (location != null) {
                results = LocationUtils.formatDistanceBearing(location.getLatitude(), location.getLongitude(),
                        selectedMark.getLat(), selectedMark.getLon());
            }

            // With no fix, or an empty formatted part, the default distance or bearing placeholder
            // string is shown instead.
            if (results != null && !TextUtils.isEmpty(results[0])) {
                markDistance.setText(results[0]);
            } else {
                markDistance.setText(getResources().getString(R.string.top_bar__lbl__dst_default));
            }
            if (results != null && !TextUtils.isEmpty(results[1])) {
                markBearing.setText(results[1]);
            } else {
                markBearing.setText(getResources().getString(R.string.top_bar__lbl__brg_default));
            }
        }
    }

    /**
     * GRIB mode hides every instrument group except AIS and cursor. Leaving GRIB mode does not
     * just show them all again; it recomputes visibility from Settings.
     */
    public void setGribInstrumentVisibility(boolean is_grib_mode) {
        if (is_grib_mode) {
            gpsViewGroup.setVisibility(GONE);
            htdDataGroup.setVisibility(GONE);
            cogDataGroup.setVisibility(GONE);
            sogDataGroup.setVisibility(GONE);
            trkDataGroup.setVisibility(GONE);
            routeViewGroup.setVisibility(GONE);
            markViewGroup.setVisibility(GONE);
            mobViewGroup.setVisibility(GONE);
            dbtDataGroup.setVisibility(GONE);
            weatherViewGroup.setVisibility(GONE);
            awsDataGroup.setVisibility(GONE);
            widDataGroup.setVisibility(GONE);
        }
        else
            updateInstrumentVisibility();
    }

    /**
     * A null location is ignored and does not replace the stored fix. The bearing is shown as
     * three whole digits plus the degree string, so 45.6 gives 046.
     */
    public void setInstrumentCOG(Location location) {
        if (location == null) {
            return;
        }
        this.location = location;
        cogText.setText(
                String.format("%03.0f", location.getBearing())
                        + getContext().getString(R.string.degree_symbol)
        );
    }

    public void setInstrumentCurrentTrack(float distance) {
        // Two decimals and an M suffix, so 1.234 shows as 1.23M. String.format uses the default
        // locale, so the decimal separator follows it.
        trkText.setText(String.format("%.2f", distance) + "M");
    }

    /**
     * With no stored MOB position, both fields show placeholders. With a MOB position but no
     * current fix, results stays null and the same placeholders appear.
     */
    public void setInstrumentMobData(Location location) {
        this.location = location;
        Location mobLocation = RalteRoApplication.getInstance().getSettings().getMobLocation();
        if (mobLocation == null) {
            mobDistance.setText(getResources().getString(R.string.top_bar__lbl__dst_default));
            mobBearing.setText(getResources().getString(R.string.top_bar__lbl__brg_default));
            return;
        }

        String[] results = null;
        if (this.location != null) {
            results = LocationUtils.formatDistanceBearing(this.location.getLatitude(), this.location.getLongitude(),
                    mobLocation.getLatitude(), mobLocation.getLongitude());
        }

        if (results != null && !TextUtils.isEmpty(results[0])) {
            mobDistance.setText(results[0]);
        } else {
            mobDistance.setText(getResources().getString(R.string.top_bar__lbl__dst_default));
        }
        if (results != null && !TextUtils.isEmpty(results[1])) {
            mobBearing.setText(results[1]);
        } else {
            mobBearing.setText(getResources().getString(R.string.top_bar__lbl__brg_default));
        }

    }

    /**
     * A null fix shows the lat and long label strings in the header instead of coordinates and
     * keeps the default box.
     */
    public void setInstrumentPosition(Location location) {
        this.location = location;
        String gpsHeaderText = null;
        if (location == null) {
            gpsHeaderText = getResources().getString(R.string.top_bar__lbl__lat)
                    + "  " + getResources().getString(R.string.top_bar__lbl__long);
        } else {
            gpsHeaderText = LocationUtils.formatLatitude(getContext(), location.getLatitude(), true)
                    + "   " + LocationUtils.formatLongitude(getContext(), location.getLongitude(), true);
        }
        gpsHeader.setText(gpsHeaderText);

        // The accuracy is being reported by the GPS device in meters.
        if (location != null && location.getAccuracy() > 25) {
            gpsViewGroup.setBackgroundResource(alertBoxRes);
        } else {
            gpsViewGroup.setBackgroundResource(defaultBoxRes);
        }
    }

    /**
     * Stores the fix first. The route row is hidden and nothing else changes when there is no fix,
     * GRIB mode is on, there is no current route or active waypoint, or the route is not
     * activated.
     */
    public void setInstrumentRouteData(Location location){
        this.location = location;
        Route route = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();
        final Settings settings = RalteRoApplication.getInstance().getSettings();
        if (this.location == null || settings.isGrib_chart_mode() || route == null ||
                route.getActiveWpt() == null || !RalteRoApplication.getInstance().getSettings().isRoute_activated()) {
            setRowVisibility(2, View.GONE);
            return;
        }

        // The header is the active index, the waypoint name and the route name: index 3, waypoint
        // A and route R give "3 A - R", and a missing name becomes empty text.
        String headerText = "";
        headerText += route.getIndexOfActiveWpt();
        headerText += " ";
        headerText += (route.getActiveWpt().getName() == null ? "" : route.getActiveWpt().getName())
                + " - ";
        headerText += route.getName() == null ? "" : route.getName();
        routeHeader.setText(headerText);
        setRowVisibility(2, View.VISIBLE);

        RouteWayPoint activeRouteWayPoint = route.getActiveWpt();
        String[] results = LocationUtils.formatDistanceBearing(this.location.getLatitude(),
                this.location.getLongitude(), activeRouteWayPoint.getLat(), activeRouteWayPoint.getLon());
        if (results != null && !TextUtils.isEmpty(results[0])) {
            routeDistance.setText(results[0]);
        } else {
            routeDistance.setText(getResources().getString(R.string.top_bar__lbl__dst_default));
        }
        if (results != null && !TextUtils.isEmpty(results[1])) {
            routeBearing.setText(results[1]);
        } else {
            routeBearing.setText(getResources().getString(R.string.top_bar__lbl__brg_default));
        }
        // Cross track Error
        if (route.getWpts().size() > 1) {
            RouteWayPoint prevRouteWayPoint = null;
            // there should be only one wpt equal to this in the list
            for (int i = 1; i < route.getWpts().size(); i++) {

                if (activeRouteWayPoint.equals(route.getWpts().get(i))) {
                    prevRouteWayPoint = route.getWpts().get(i - 1);
                    break;
                }
            }

            if (prevRouteWayPoint != null) {
                double xte = ChartHitTester.crossTrackDistance(prevRouteWayPoint.getLat(),
                        prevRouteWayPoint.getLon(), activeRouteWayPoint.getLat(), activeRouteWayPoint.getLon(), this.location.getLatitude(), this.location.getLongitude());
                // The side marks come from the sign and the value is the magnitude times 60. xte
                // 0.01 gives "0.60>", -0.01 gives "<0.60", and exactly 0 gives "<0.00>".
                StringBuilder xtetext = new StringBuilder();
                xtetext.append(xte > 0 ? "" : "<");
                xtetext.append(String.format("%.2f", Math.abs(xte * 60)));
                xtetext.append((xte < 0 ? "" : ">"));
                routeXte.setText(xtetext.toString());
            }
        }
    }

    /**
     * A null location is ignored and not stored; otherwise the converted speed is shown with one
     * decimal and kn.
     */
    public void setInstrumentSOG(Location location) {
        if (location == null) {
            return;
        }
        this.location = location;
        sogText.setText(
                String.format("%.1f", UiUtils.metersPerSecToKnots(location.getSpeed())) + "kn"
        );
    }

    /**
     * weatherStationStatus must be non-null, and non-null aws and wid strings must parse as
     * numbers, since Double.valueOf and Integer.valueOf throw NumberFormatException otherwise.
     */
    public void setWeatherStation(WeatherStation weatherStationStatus) {
        String aws = weatherStationStatus.getAws();
        String wid = weatherStationStatus.getWid();

        if (aws != null) {
            // Wind unit 0 multiplies the raw value by 0.51444, the knots-to-metres-per-second
            // factor, so 10 shows as 5.1m/s. Any other unit shows the raw string with kn appended.
            if (RalteRoApplication.getInstance().getSettings().getSelected_unit_wind() == 0) {
                double awsInMs = Double.valueOf(weatherStationStatus.getAws()) * 0.51444;
                awsText.setText(String.format("%.1f", awsInMs ) + "m/s");
            }
            else
                awsText.setText(aws + "kn");
        }
        else
            awsText.setText("0.0m/s");

        // Direction is zero-padded to three digits, so 7 shows as 007°; a missing value shows
        // three dashes.
        if(wid != null){
            Integer windValue = Integer.valueOf(weatherStationStatus.getWid());
            widText.setText(String.format("%03d", windValue ) + "\u00B0");
        }
        else
            widText.setText("---\u00B0");

    }
}
