/*
 * Lets the user choose position, depth and wind units through three two-option radio groups, each
 * mapped to a setting value of 0 or 1. The shared Settings object is taken from the application in
 * the constructor. Each listener writes its field and saves the settings at once; depth and wind
 * also refresh navigation. setupRadioGroups attaches each listener before checking the stored
 * option. When the layout does not already check that button, check() fires the listener, which
 * saves the same value back.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;

public class UnitSettingsFragment extends Fragment implements View.OnClickListener {

    private Settings settings;
    private RadioGroup positionGroup;
    private RadioGroup depthGroup;
    private RadioGroup windGroup;

    /**
     * 0 selects decimal and 1 selects DMS; any other id leaves the field unchanged but still
     * saves.
     */
    private RadioGroup.OnCheckedChangeListener positionListener =
            new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.unit_position_decimal:
                            settings.setSelected_unit_position(0);
                            break;
                        case R.id.unit_position_dms:
                            settings.setSelected_unit_position(1);
                            break;
                    }
                    RalteRoApplication.getInstance().saveSettings(settings);
                }
            };
    /**
     * 0 is meters and 1 is feet; navigation is refreshed so shown depths switch units right away.
     */
    private RadioGroup.OnCheckedChangeListener depthListener =
            new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.unit_depth_meter:
                            settings.setSelected_unit_depth(0);
                            break;
                        case R.id.unit_depth_feet:
                            settings.setSelected_unit_depth(1);
                            break;
                    }
                    RalteRoApplication.getInstance().saveSettings(settings);
                    RalteRoApplication.getInstance().refreshNavigation();
                }
            };

    /**
     * 0 is meters and 1 is knots; navigation is refreshed after saving, as with depth.
     */
    private RadioGroup.OnCheckedChangeListener windListener =
            new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.unit_wind_meter:
                            settings.setSelected_unit_wind(0);
                            break;
                        case R.id.unit_wind_knot:
                            settings.setSelected_unit_wind(1);
                            break;
                    }
                    RalteRoApplication.getInstance().saveSettings(settings);
                    RalteRoApplication.getInstance().refreshNavigation();
                }
            };

    public UnitSettingsFragment() {
        super();
        settings = RalteRoApplication.getInstance().getSettings();
    }

    /**
     * Only 0 maps to meters; any other stored value, such as 2, shows feet.
     */
    private int depthOptionId() {
        if (settings.getSelected_unit_depth() == 0)
            return R.id.unit_depth_meter;
        else
            return R.id.unit_depth_feet;
    }

    /**
     * Only 0 maps to decimal; any other stored value shows DMS.
     */
    private int positionOptionId() {
        if (settings.getSelected_unit_position() == 0)
            return R.id.unit_position_decimal;
        else
            return R.id.unit_position_dms;
    }

    /**
     * Only 0 maps to meters; any other stored value shows knots.
     */
    private int windOptionId() {
        if (settings.getSelected_unit_wind() == 0)
            return R.id.unit_wind_meter;
        else
            return R.id.unit_wind_knot;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;

        // Reads the light state from the application again rather than from the stored settings
        // field.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            LayoutInflater dark_inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));

            layout = dark_inflater.inflate(R.layout.settings_submenu_unit_layout, container, false);

            layout.setBackgroundColor(Color.BLACK);
        } else
            layout = inflater.inflate(R.layout.settings_submenu_unit_layout, container, false);


        setupRadioGroups(layout);

        return layout;
    }

    /**
     * Listeners must be attached before check() so that the initial selection goes through the
     * same save path.
     */
    private void setupRadioGroups(View layout) {

        positionGroup = (RadioGroup) layout.findViewById(R.id.radio_group_unit_position);
        positionGroup.setOnCheckedChangeListener(positionListener);
        positionGroup.check(positionOptionId());

        depthGroup = (RadioGroup) layout.findViewById(R.id.radio_group_unit_depth);
        depthGroup.setOnCheckedChangeListener(depthListener);
        depthGroup.check(depthOptionId());

        windGroup = (RadioGroup) layout.findViewById(R.id.radio_group_unit_wind);
        windGroup.setOnCheckedChangeListener(windListener);
        windGroup.check(windOptionId());

        // Dark mode also blackens each unit section, on top of the root background set in
        // onCreateView.
        if (settings.getSelected_light_state() != 0) {

            layout.findViewById(R.id.layout_unit_position).setBackgroundColor(Color.BLACK);
            layout.findViewById(R.id.layout_unit_depth).setBackgroundColor(Color.BLACK);
            layout.findViewById(R.id.layout_unit_wind).setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(View v) {
    }

}
