/*
 * Shows the chart display settings screen. Nine switches turn single chart layers on and off, and
 * two radio groups pick a safety contour depth and a chart appearance size, each stored in
 * Settings as an index from 0 to 4. Switch taps go through onClick, and radio changes go through
 * the safetyContourListener and chartAppearanceListener fields; both save Settings and ask the
 * application to refresh navigation. initViews, called from onCreateView after inflation, copies
 * the stored values into the controls before the screen is shown.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;

public class ChartSettingsFragment extends Fragment implements android.view.View.OnClickListener{
    
    /**
     * Read from the application in the constructor; every handler writes into this object and
     * passes it to saveSettings.
     */
    private Settings settings;
    
    private Switch marksSwitch, 
           soundingsSwitch, deepSoundingsSwitch, 
           underwaterCablesSwitch, lightsSwitch, 
           textSwitch, bouyTextSwitch, seabedTextSwitch,
           buildingsSwitch;
    /**
     * These groups store their choice as an index, not as a view id; getSafetyContourId,
     * getChartAppearanceId and the two matching listeners convert between the two.
     */
    private RadioGroup safetyContourGroup,
                chartAppearanceGroup;                                
    
    public ChartSettingsFragment(){
        settings =  RalteRoApplication.getInstance().getSettings();
    }
    
    private void initViews(View v){
        marksSwitch = (Switch) v.findViewById(R.id.chart_marks);
        soundingsSwitch = (Switch) v.findViewById(R.id.chart_soundings);
        deepSoundingsSwitch = (Switch) v.findViewById(R.id.chart_deep_soundings);
        underwaterCablesSwitch = (Switch) v.findViewById(R.id.chart_underwater_cables);
        lightsSwitch = (Switch) v.findViewById(R.id.chart_lights);
        textSwitch = (Switch) v.findViewById(R.id.chart_text);
        bouyTextSwitch = (Switch) v.findViewById(R.id.chart_bouy_text);
        seabedTextSwitch = (Switch) v.findViewById(R.id.chart_seabed_text);
        buildingsSwitch = (Switch) v.findViewById(R.id.chart_buildings);
        
        marksSwitch.setOnClickListener(this);
        soundingsSwitch.setOnClickListener(this);
        deepSoundingsSwitch.setOnClickListener(this);
        underwaterCablesSwitch.setOnClickListener(this);
        lightsSwitch.setOnClickListener(this);
        textSwitch.setOnClickListener(this);
        bouyTextSwitch.setOnClickListener(this);
        seabedTextSwitch.setOnClickListener(this);
        buildingsSwitch.setOnClickListener(this);
        
        // setChecked does not call onClick, so loading the stored switch states saves nothing.
        marksSwitch.setChecked(settings.isChart_marks_enabled());
        soundingsSwitch.setChecked(settings.isChart_soundings_enabled());
        deepSoundingsSwitch.setChecked(settings.isChart_deep_soundings_enabled());
        underwaterCablesSwitch.setChecked(settings.isChart_underwater_cables_enabled());
        lightsSwitch.setChecked(settings.isChart_lights_enabled());
        textSwitch.setChecked(settings.isChart_text_enabled());
        bouyTextSwitch.setChecked(settings.isChart_bouy_text_enabled());
        seabedTextSwitch.setChecked(settings.isChart_seabed_text_enabled());
        buildingsSwitch.setChecked(settings.isChart_buildings_enabled());

        /** Safety contour group
         */
        safetyContourGroup = (RadioGroup) v.findViewById(R.id.radio_group_safety_contour);
        // The listener is attached before check(), so when check() changes the selected button the
        // listener runs at once, saving settings and refreshing navigation while the screen is
        // still being built.
        safetyContourGroup.setOnCheckedChangeListener(safetyContourListener);
        safetyContourGroup.check(getSafetyContourId());
       
        /** Chart Appearance group */  
        chartAppearanceGroup = (RadioGroup) v.findViewById(R.id.radio_group_chart_appearance);
        chartAppearanceGroup.setOnCheckedChangeListener(chartAppearanceListener);
        chartAppearanceGroup.check(getChartAppearanceId());

      //Night/Day light mode behavior
      	if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
      		marksSwitch.setBackgroundColor(Color.BLACK);
      		soundingsSwitch.setBackgroundColor(Color.BLACK);
      		deepSoundingsSwitch.setBackgroundColor(Color.BLACK);
      		underwaterCablesSwitch.setBackgroundColor(Color.BLACK);
      		lightsSwitch.setBackgroundColor(Color.BLACK);
      		textSwitch.setBackgroundColor(Color.BLACK);
      		bouyTextSwitch.setBackgroundColor(Color.BLACK);
      		seabedTextSwitch.setBackgroundColor(Color.BLACK);
      		buildingsSwitch.setBackgroundColor(Color.BLACK);
      		v.findViewById(R.id.layout_groups).setBackgroundColor(Color.BLACK);
      	} 
    }
    
    /**
     * Maps the stored index to a button id: 0 gives 2 m, 1 gives 3 m, 2 gives 6 m, 3 gives 10 m
     * and 4 gives 15 m. Any other value, for example 7, falls back to the 6 m button; once that
     * button is checked, safetyContourListener writes back 2, so the stored index is reset to the
     * default.
     */
    private int getSafetyContourId(){
        int selectedIndex = settings.getSelected_safety_contour();
        
        int resultId = R.id.safety_contour_6m;//Default
        switch(selectedIndex) {
        case 0:
            resultId = R.id.safety_contour_2m;
            break;
        case 1:
            resultId = R.id.safety_contour_3m;
            break;    
        case 2:
            resultId = R.id.safety_contour_6m;
            break;
        case 3:
            resultId = R.id.safety_contour_10m;
            break;
        case 4:
            resultId = R.id.safety_contour_15m;
            break;      
        }
        return resultId;
    }
    
    /**
     * Uses the same scheme for appearance: 0 tiny, 1 small, 2 normal, 3 large, 4 huge. An
     * out-of-range value selects normal, which the listener then stores as 2.
     */
    private int getChartAppearanceId(){
        int selectedIndex = settings.getSelected_chart_appearance();
        
        int resultId = R.id.chart_appearance_normal;//Default
        switch(selectedIndex) {
        case 0:
            resultId = R.id.chart_appearance_tiny;
            break;
        case 1:
            resultId = R.id.chart_appearance_small;
            break;    
        case 2:
            resultId = R.id.chart_appearance_normal;
            break;
        case 3:
            resultId = R.id.chart_appearance_large;
            break;
        case 4:
            resultId = R.id.chart_appearance_huge;
            break;      
        }
        return resultId;
    }
    
    
    /**
     * Each case writes the tapped switch's new state to its own Settings flag; the nine ids match
     * one to one the switches registered in initViews.
     */
    @Override
    public void onClick(View v) {
        boolean onChanged = false;
        boolean isChecked = false;
        if(v instanceof Switch)
            isChecked = ((Switch) v).isChecked();
            switch(v.getId()) {
            case R.id.chart_marks:
                settings.setChart_marks_enabled(isChecked);
                onChanged = true;
                break;
            case R.id.chart_soundings:
                settings.setChart_soundings_enabled(isChecked);
                onChanged = true;
                break;    
            case R.id.chart_deep_soundings:
                settings.setChart_deep_soundings_enabled(isChecked);
                onChanged = true;
                break;
            case R.id.chart_underwater_cables:
                settings.setChart_underwater_cables_enabled(isChecked);
                onChanged = true;
                break;
            case R.id.chart_lights:
                settings.setChart_lights_enabled(isChecked);
                onChanged = true;
                break;    
            case R.id.chart_text:
                settings.setChart_text_enabled(isChecked);
                onChanged = true;
                break;
            case R.id.chart_bouy_text:
                settings.setChart_bouy_text_enabled(isChecked);
                onChanged = true;
                break;
            case R.id.chart_seabed_text:
                settings.setChart_seabed_text_enabled(isChecked);
                onChanged = true;
                break; 
            case R.id.chart_buildings:
                settings.setChart_buildings_enabled(isChecked);
                onChanged = true;
                break;
            }
        // Settings are saved on every click, but navigation is refreshed only when the id is one
        // of the nine known switches.
        RalteRoApplication.getInstance().saveSettings(settings);
        if(onChanged){
            RalteRoApplication.getInstance().refreshNavigation();
        }
    }

    // Not attached to any view
    private RadioGroup.OnCheckedChangeListener unitPositionListener = new RadioGroup.OnCheckedChangeListener() {

        // Stores decimal as 0 and DMS as 1, then saves; unlike the depth listener, it does not
        // refresh navigation.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch(checkedId) {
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
    
    // Not attached to any view
    private RadioGroup.OnCheckedChangeListener depthListener = new RadioGroup.OnCheckedChangeListener() {
        
        // Stores metres as 0 and feet as 1, then saves and refreshes navigation so the new unit
        // takes effect.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            
            switch(checkedId) {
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
     * Does the reverse of getSafetyContourId: it writes index 0 to 4 for the five contour buttons
     * and 2 (6 m) for any other id, then saves and refreshes navigation.
     */
    private RadioGroup.OnCheckedChangeListener safetyContourListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            
            switch(checkedId) {
            case R.id.safety_contour_2m:
                settings.setSelected_safety_contour(0);
                break;
            case R.id.safety_contour_3m:
                settings.setSelected_safety_contour(1);
                break;    
            case R.id.safety_contour_6m:
                settings.setSelected_safety_contour(2);
                break;
            case R.id.safety_contour_10m:
                settings.setSelected_safety_contour(3);
                break;
            case R.id.safety_contour_15m:
                settings.setSelected_safety_contour(4);
                break;      
            default:
                settings.setSelected_safety_contour(2);
                break;      
            }
            RalteRoApplication.getInstance().saveSettings(settings);
            RalteRoApplication.getInstance().refreshNavigation();
        }
    };
    
    /**
     * Does the reverse of getChartAppearanceId: the five size buttons store 0 to 4, an id outside
     * the listed cases stores 2 (normal), and settings are then saved and navigation refreshed.
     */
    private RadioGroup.OnCheckedChangeListener chartAppearanceListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            
            switch(checkedId) {
            case R.id.chart_appearance_tiny:
                settings.setSelected_chart_appearance(0);
                break;
            case R.id.chart_appearance_small:
                settings.setSelected_chart_appearance(1);
                break;    
            case R.id.chart_appearance_normal:
                settings.setSelected_chart_appearance(2);
                break;
            case R.id.chart_appearance_large:
                settings.setSelected_chart_appearance(3);
                break;
            case R.id.chart_appearance_huge:
                settings.setSelected_chart_appearance(4);
                break;      
            case R.id.speed_vector_time_marks_60s:
                break;
            default:
                settings.setSelected_chart_appearance(2);
                break;      
            }
            RalteRoApplication.getInstance().saveSettings(settings);
            RalteRoApplication.getInstance().refreshNavigation();
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        View view;
      	//Night/Day light mode behavior
      	if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
      		// In night mode the layout is inflated through a copy of the inflater on a Theme_Holo
      		// context so the widgets take that theme; the day branch uses the host's inflater
      		// unchanged.
      		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
      		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper); 
      		view = localInflater.inflate(R.layout.settings_submenu_chart_layout, container, false); 
      		view.setBackgroundColor(Color.BLACK);
      	} else {
      		view = inflater.inflate(R.layout.settings_submenu_chart_layout, container, false); 
      	}       
        // initViews must follow inflation, because it looks up every control in the returned view.
        initViews(view);        
        return view;
    }
}
