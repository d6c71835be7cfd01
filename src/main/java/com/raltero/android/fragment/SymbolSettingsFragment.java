/*
 * Edits the numeric boat and symbol settings: the number of marks, time on mark, boat speed, range
 * ring count and range, and four antenna offsets. bindViews fills each field from the shared
 * Settings object, mostly followed by a unit suffix, and clears the field when it gains focus.
 * onEditorAction acts only on the IME Done action. It parses the typed text, writes the clean
 * value back with its suffix, stores it on Settings and saves. Parsing strips the unit and falls
 * back to the stored value when the text cannot be read, so pressing Done on an emptied field
 * restores the current setting.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.util.UiUtils;

public class SymbolSettingsFragment extends Fragment  implements OnClickListener, OnEditorActionListener{
	
  /**
   * Fetched once in the constructor; every field below reads from and writes to this same object.
   */
  private Settings settings;
  
  private EditText marksField;
  private EditText timeOnMarkField;
  private EditText boatSpeedField;
  private EditText rangeRingsCountField;
  private EditText rangeRingsRangeField;
  private EditText antennaBowField;
  private EditText antennaSternField;
  private EditText antennaPortField;
  private EditText antennaStarboardField;
  
  
  public SymbolSettingsFragment(){
	  this.settings = RalteRoApplication.getInstance().getSettings();
  }
  
  
  @Override
  public void onAttach(Activity activity) {
    
    super.onAttach(activity);
    
  }
  
  @Override
  public void onClick(View v) {
	 
    // A tap on a field that already has focus fires no focus change, so clicks clear the text as
    // well. Only the fields given this listener in bindViews reach these cases.
    switch (v.getId()) {
    
    case R.id.boat_settings_speed:
    	boatSpeedField.setText("");
    	break;
    case R.id.symbol_number_of_marks:
    	marksField.setText("");
    	break;
    case R.id.symbol_time_on_mark:
    	timeOnMarkField.setText("");
    	break;
    case R.id.symbol_number_of_range_rings:
    	rangeRingsCountField.setText("");
    	break;
    case R.id.symbol_range_rings_range:
    	rangeRingsRangeField.setText("");
    	break;
    case R.id.symbol_antenna_position_from_bow:
    	antennaBowField.setText("");
    	break;
    case R.id.symbol_antenna_position_from_stern:
    	antennaSternField.setText("");
    	break;
    case R.id.symbol_antenna_position_from_port:
    	antennaPortField.setText("");
    	break;
    case R.id.symbol_antenna_position_from_starbord:
    	antennaStarboardField.setText("");
    	break;
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
	View view = inflater.inflate(R.layout.dialog_symbol, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    
    boolean done = false;
    // Any other action returns false without parsing or saving, which leaves the event to the
    // system.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      // The keyboard is hidden before parsing, whichever field sent the action.
      UiUtils.hideKeyboard(this.getActivity(), v.getWindowToken());
      switch (v.getId()) {
      case R.id.boat_settings_speed:
    	// "12.5 kn" parses to 12.5 and is shown again as "12.5 kn". "12" comes back as "12.0 kn".
    	// Unparsable text keeps the stored speed.
    	double speedValue = parseDoubleFromText(v, "kn", settings.getBoat_setting_speed());
    	boatSpeedField.setText(String.valueOf(speedValue) + " kn");
    	settings.setBoat_setting_speed(speedValue);
    	break;
    	
      case R.id.symbol_number_of_marks:
    	  // The "x" is stripped, so "3x" gives 3, and the field is shown back with no suffix. That
    	  // matches its initial text in bindViews.
    	  int markValue = parseIntFromText(v, "x", settings.getSymbol_number_of_marks());
      	marksField.setText(String.valueOf(markValue));
      	settings.setSymbol_number_of_marks(markValue);
      	break;
        
      case R.id.symbol_time_on_mark:
    	  // Shown back as "30s" with no space, the same form bindViews uses. parseIntFromText
    	  // accepts that form on the next edit.
    	  int timeOnMarksValue = parseIntFromText(v, "s", settings.getSymbol_time_on_mark());
       	timeOnMarkField.setText(String.valueOf(timeOnMarksValue) + "s");
       	settings.setSymbol_time_on_mark(timeOnMarksValue);
       	break;
         
      case R.id.symbol_number_of_range_rings:
    	  // Same rules as the marks count. For example, "-2" becomes 2 because parseIntFromText
    	  // drops the sign.
    	  int rangeRingsValue = parseIntFromText(v, "x", settings.getRange_rings_number_of_rings());
        rangeRingsCountField.setText(String.valueOf(rangeRingsValue));
        settings.setRange_rings_number_of_rings(rangeRingsValue);
        break;
          
      case R.id.symbol_range_rings_range:
    	// Stripping "M" from "2.5 M" leaves "2.5 ", which parses to 2.5 and is shown again as "2.5
    	// M".
    	double rangeRingsRangeValue = parseDoubleFromText(v, "M", settings.getRange_rings_range());
        rangeRingsRangeField.setText(String.valueOf(rangeRingsRangeValue) + " M");
        settings.setRange_rings_range(rangeRingsRangeValue);
        break;
          
      case R.id.symbol_antenna_position_from_bow:
    	// Each of the four antenna offsets strips "m" and keeps the sign, so "-1.5 m" is stored as
    	// -1.5 and shown as "-1.5 m".
    	double antennaBowValue = parseDoubleFromText(v, "m", settings.getAntenna_position_bow());
        antennaBowField.setText(String.valueOf(antennaBowValue) + " m");
        settings.setAntenna_position_bow(antennaBowValue);
        break;
        
      case R.id.symbol_antenna_position_from_stern:
      	double antennaSternValue = parseDoubleFromText(v, "m", settings.getAntenna_position_stern());
          antennaSternField.setText(String.valueOf(antennaSternValue) + " m");
          settings.setAntenna_position_stern(antennaSternValue);
          break;
          
      case R.id.symbol_antenna_position_from_port:
      	double antennaPortValue = parseDoubleFromText(v, "m", settings.getAntenna_position_port());
          antennaPortField.setText(String.valueOf(antennaPortValue) + " m");
          settings.setAntenna_position_port(antennaPortValue);
          break;
          
      case R.id.symbol_antenna_position_from_starbord:
        	double antennaStarboardValue = parseDoubleFromText(v, "m", settings.getAntenna_position_starboard());
            antennaStarboardField.setText(String.valueOf(antennaStarboardValue) + " m");
            settings.setAntenna_position_starboard(antennaStarboardValue);
            break;
      }    
      // Saves after every Done action, even when the id matched no case or the value fell back
      // unchanged.
      RalteRoApplication.getInstance().saveSettings(settings);
      done = true;
    }
    
    return done;
  }
  
  @Override
  public void onStart() {
    
    super.onStart();
    
  }
  
  
  private void bindViews(View view) { 
    
	marksField = (EditText)view.findViewById(R.id.symbol_number_of_marks);
    // The int is joined with "" to make a String. The focus listener then clears it so the user
    // types a fresh number.
    marksField.setText(settings.getSymbol_number_of_marks() + "");
    marksField.setOnEditorActionListener(this);
    marksField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The field is cleared only when it gains focus. Leaving it without pressing Done
			// saves nothing, and the field keeps whatever was typed.
			if(hasFocus)
				marksField.setText("");
		}
	});
    
    timeOnMarkField = (EditText)view.findViewById(R.id.symbol_time_on_mark);
    // The "s" follows with no space, which is the only form with a suffix that Integer.parseInt
    // can read once "s" is removed.
    timeOnMarkField.setText(settings.getSymbol_time_on_mark() + "s");
    timeOnMarkField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				timeOnMarkField.setText("");
		}
	});
    timeOnMarkField.setOnEditorActionListener(this);
    
    boatSpeedField = (EditText)view.findViewById(R.id.boat_settings_speed);
    // A double joined to a String shows at least one decimal, so a stored speed of 12 appears as
    // "12.0 kn".
    boatSpeedField.setText(settings.getBoat_setting_speed() + " kn");
    boatSpeedField.setOnClickListener(this);
    boatSpeedField.setOnEditorActionListener(this);
    boatSpeedField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				boatSpeedField.setText("");
		}
	});

    rangeRingsCountField = (EditText)view.findViewById(R.id.symbol_number_of_range_rings);
    // The ring count is shown without a suffix, like the number of marks.
    rangeRingsCountField.setText(settings.getRange_rings_number_of_rings() + "");
    rangeRingsCountField.setOnClickListener(this);
    rangeRingsCountField.setOnEditorActionListener(this);
    rangeRingsCountField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				rangeRingsCountField.setText("");
		}
	});
    
    rangeRingsRangeField = (EditText)view.findViewById(R.id.symbol_range_rings_range);
    // The range field uses " M", which parseDoubleFromText strips before parsing.
    rangeRingsRangeField.setText(settings.getRange_rings_range() + " M");
    rangeRingsRangeField.setOnClickListener(this);
    rangeRingsRangeField.setOnEditorActionListener(this);
    rangeRingsRangeField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				rangeRingsRangeField.setText("");
		}
	});
    
    antennaBowField = (EditText)view.findViewById(R.id.symbol_antenna_position_from_bow);
    // All four antenna fields share the " m" suffix and the same clear-on-focus behaviour.
    antennaBowField.setText(settings.getAntenna_position_bow() + " m");
    antennaBowField.setOnClickListener(this);
    antennaBowField.setOnEditorActionListener(this);
    antennaBowField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				antennaBowField.setText("");
		}
	});
    
    antennaSternField = (EditText)view.findViewById(R.id.symbol_antenna_position_from_stern);
    antennaSternField.setText(settings.getAntenna_position_stern() + " m");
    antennaSternField.setOnClickListener(this);
    antennaSternField.setOnEditorActionListener(this);
    antennaSternField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				antennaSternField.setText("");
		}
	});

    antennaPortField = (EditText)view.findViewById(R.id.symbol_antenna_position_from_port);
    antennaPortField.setText(settings.getAntenna_position_port() + " m");
    antennaPortField.setOnClickListener(this);
    antennaPortField.setOnEditorActionListener(this);
    antennaPortField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				antennaPortField.setText("");
		}
	});
    
    antennaStarboardField = (EditText)view.findViewById(R.id.symbol_antenna_position_from_starbord);
    antennaStarboardField.setText(settings.getAntenna_position_starboard() + " m");
    antennaStarboardField.setOnClickListener(this);
    antennaStarboardField.setOnEditorActionListener(this);
    antennaStarboardField.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
				antennaStarboardField.setText("");
		}
	});

    //set background color - night mode
    if(settings.getSelected_light_state() !=0){
    	
    	// Only the root and the marks and time-on-mark fields turn black; the other seven fields
    	// keep their background.
    	view.setBackgroundColor(Color.BLACK);
    	timeOnMarkField.setBackgroundColor(Color.BLACK);
    	marksField.setBackgroundColor(Color.BLACK);
    }
  }
  
  /**
   * Trims the text, removes every occurrence of the suffix, then parses. Negatives are made
   * positive: "-5" gives 5. Any failure, including empty text, gives the stored value passed in.
   * Integer.parseInt rejects spaces, so "30 s" gives the stored value.
   */
  private int parseIntFromText(TextView txtField, String suffix, int stored){
	  // Starts from the stored value, so any exception below leaves it unchanged.
	  int val = stored;
	  try{
		  // Stripping "x" from "-4x" gives "-4", which parses to -4 and is flipped to 4.
		  val = Integer.parseInt(txtField.getText().toString().trim().replace(suffix, ""));
		  if(val < 0)
			  val *= -1;
	  }catch(Exception e){
		 
	  }
	  return val;
  }
  
  /**
   * Keeps the sign, unlike parseIntFromText: "-1.5 m" gives -1.5. Double.parseDouble ignores the
   * space left after removing the suffix, so "2.5 M" gives 2.5. Any failure gives the stored value
   * passed in.
   */
  private double parseDoubleFromText(TextView txtField, String suffix, double stored){
	  // Starts from the stored value, so a parse failure returns it unchanged.
	  double val = stored;
	  try{
		  // Text with a decimal comma such as "2,5" fails Double.parseDouble and keeps the stored
		  // value. Exponent forms such as "1e3" parse to 1000.0.
		  val = Double.parseDouble(txtField.getText().toString().trim().replace(suffix, ""));
	  }catch(Exception e){
		 
	  }
	  return val;
  }
}
