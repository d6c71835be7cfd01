/*
 * Holds the toolbar's row of image buttons and switches between two button sets, tinting every
 * button and the background to match the light-state setting. initButtons must be called once the
 * child views exist, because showNormalTools, showTimeResetTools and applyColorFilters all use the
 * fields it fills. It starts in the normal set and applies the colors. Calling applyColorFilters
 * again retints the toolbar after the light-state setting changes.
 */
package com.raltero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;

public class ToolBarLayout extends LinearLayout {

    private ImageButton ownVesselButton;
    private ImageButton searchButton;
    private ImageButton routeButton;
    private ImageButton markButton;
    private ImageButton mobButton;
    private ImageButton settingButton;
    private ImageButton timeResetButton;
    private ImageButton cancelButton;

    private int selectedIconColor;
    private int backgroundColor;

    public ToolBarLayout(Context context) {
        super(context);
    }

    public ToolBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * States 1 and 2 each get their own icon color but share the dusk background; any other value
     * falls back to the day icon and background colors.
     */
    private void loadLightColors() {
        int state = RalteRoApplication.getInstance().getSettings().getSelected_light_state();
        switch (state) {
            case 1:
                selectedIconColor = getResources().getColor(R.color.COLOR_ID_UINFD_DUSK);
                backgroundColor = getResources().getColor(R.color.instrument_bg_color_dusk);
                break;
            case 2:
                selectedIconColor = getResources().getColor(R.color.COLOR_ID_UINFD_NIGHT);
                backgroundColor = getResources().getColor(R.color.instrument_bg_color_dusk);
                break;
            default:
                selectedIconColor = getResources().getColor(R.color.COLOR_ID_UINFD_DAY);
                backgroundColor = getResources().getColor(R.color.instrument_bg_color_day);
                break;
        }
    }

    public void initButtons() {
        ownVesselButton = (ImageButton) findViewById(R.id.toolbar_own_vessel);
        searchButton = (ImageButton) findViewById(R.id.toolbar_search);
        routeButton = (ImageButton) findViewById(R.id.toolbar_route);
        markButton = (ImageButton) findViewById(R.id.toolbar_mark);
        mobButton = (ImageButton) findViewById(R.id.toolbar_mob);
        settingButton = (ImageButton) findViewById(R.id.toolbar_setting);
        timeResetButton = (ImageButton) findViewById(R.id.toolbar_time_reset);
        cancelButton = (ImageButton) findViewById(R.id.toolbar_cancel);

        showNormalTools();
        applyColorFilters();
    }

    /**
     * Neither mode changes the route and setting buttons, so they keep whatever visibility the
     * layout gives them.
     */
    public void showNormalTools() {
        timeResetButton.setVisibility(GONE);
        cancelButton.setVisibility(GONE);
        ownVesselButton.setVisibility(VISIBLE);
        searchButton.setVisibility(VISIBLE);
        markButton.setVisibility(VISIBLE);
        mobButton.setVisibility(VISIBLE);
    }

    /**
     * The inverse of showNormalTools: the four normal buttons go GONE and only the time reset and
     * cancel buttons appear.
     */
    public void showTimeResetTools() {
        ownVesselButton.setVisibility(GONE);
        searchButton.setVisibility(GONE);
        markButton.setVisibility(GONE);
        mobButton.setVisibility(GONE);
        timeResetButton.setVisibility(VISIBLE);
        cancelButton.setVisibility(VISIBLE);
    }

    /**
     * Reloads the colors from settings on each call, so the result follows the current light
     * state. All eight buttons get the same color filter, which uses ImageView's default SRC_ATOP
     * mode, and the layout background is set to match.
     */
    public void applyColorFilters() {
        loadLightColors();
        ownVesselButton.setColorFilter(selectedIconColor);
        searchButton.setColorFilter(selectedIconColor);
        routeButton.setColorFilter(selectedIconColor);
        markButton.setColorFilter(selectedIconColor);
        mobButton.setColorFilter(selectedIconColor);
        settingButton.setColorFilter(selectedIconColor);
        timeResetButton.setColorFilter(selectedIconColor);
        cancelButton.setColorFilter(selectedIconColor);
        setBackgroundColor(backgroundColor);
    }
}
