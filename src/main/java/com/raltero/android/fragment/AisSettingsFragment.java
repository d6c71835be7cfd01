/*
 * Shows the AIS and CPA settings screen, fills its switches and number fields from the
 * application's Settings object, and writes each change straight back to it. Switch taps arrive in
 * onClick, which copies the checked state into Settings, saves it and asks the application to
 * refresh navigation. Text fields are committed only in onEditorAction, when the keyboard's Done
 * action is pressed. onCreateView must run initViews after inflation, because both handlers depend
 * on the views it looks up and registers.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.util.UiUtils;

public class AisSettingsFragment extends Fragment implements
		View.OnClickListener, OnEditorActionListener {

	/**
	 * Taken from the application when the fragment is built; every handler changes this object and
	 * then passes it to saveSettings.
	 */
	private Settings settings;

	private Switch targetNameSwitch, targetVectorSwitch, stationNameSwitch,
			showAtonSwitch, cpaSwitch;

	public AisSettingsFragment() {
		settings = RalteRoApplication.getInstance().getSettings();
	}

	private void initViews(View v) {
		targetNameSwitch = (Switch) v.findViewById(R.id.ais_target_name);
		targetVectorSwitch = (Switch) v.findViewById(R.id.ais_target_vector);
		stationNameSwitch = (Switch) v.findViewById(R.id.ais_station_name);
		showAtonSwitch = (Switch) v.findViewById(R.id.ais_show_aton);
		cpaSwitch = (Switch) v.findViewById(R.id.cpa_enabled);

		// One EditText variable is reused for all four fields, since each needs only its stored
		// value and this fragment as its Done-action listener.
		EditText editText;
		editText = (EditText) v.findViewById(R.id.mmsi);
		// A stored value of 0 leaves the field empty instead of showing "0", and onEditorAction
		// turns an empty field back into 0, so the two match up. Doubles are shown by string
		// concatenation, so 1.5 appears as "1.5" and 2 as "2.0".
		if (settings.getOwn_ship_mmsi() != 0)
			editText.setText(settings.getOwn_ship_mmsi() + "");
		editText.setOnEditorActionListener(this);

		editText = (EditText) v.findViewById(R.id.maximum_distance);
		if (settings.getCpaMaxDistance() != 0.0)
			editText.setText(settings.getCpaMaxDistance() + "");
		editText.setOnEditorActionListener(this);

		editText = (EditText) v.findViewById(R.id.bow_max_distance);
		if (settings.getCpaMaxBowcrossingDistance() != 0.0)
			editText.setText(settings.getCpaMaxBowcrossingDistance() + "");
		editText.setOnEditorActionListener(this);

		editText = (EditText) v.findViewById(R.id.cpa_max_distance);
		if (settings.getCpaCrossingMaxDistance() != 0.0)
			editText.setText(settings.getCpaCrossingMaxDistance() + "");
		editText.setOnEditorActionListener(this);

		targetNameSwitch.setOnClickListener(this);
		targetVectorSwitch.setOnClickListener(this);
		stationNameSwitch.setOnClickListener(this);
		showAtonSwitch.setOnClickListener(this);
		cpaSwitch.setOnClickListener(this);

		// The checked states are set after the click listeners, but setChecked does not call
		// onClick, so loading them neither saves nor refreshes navigation.
		cpaSwitch.setChecked(settings.isCpaEnabled());
		targetNameSwitch.setChecked(settings.isAis_target_name_enabled());
		targetVectorSwitch.setChecked(settings.isAis_target_vector_enabled());
		stationNameSwitch.setChecked(settings.isAis_station_name_enabled());
		showAtonSwitch.setChecked(settings.isAis_show_aton_enabled());

		// Night/Day light mode behavior
		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			targetNameSwitch.setBackgroundColor(Color.BLACK);
			targetVectorSwitch.setBackgroundColor(Color.BLACK);
			stationNameSwitch.setBackgroundColor(Color.BLACK);
			showAtonSwitch.setBackgroundColor(Color.BLACK);
		}
	}

	@Override
	public void onClick(View v) {
		// isChecked stays false for a view that is not a Switch; each of the five views registered
		// with this listener is a Switch.
		boolean onChanged = false;
		boolean isChecked = false;
		if (v instanceof Switch)
			isChecked = ((Switch) v).isChecked();
		switch (v.getId()) {
		case R.id.ais_target_name:
			settings.setAis_target_name_enabled(isChecked);
			onChanged = true;
			break;

		case R.id.ais_target_vector:
			settings.setAis_target_vector_enabled(isChecked);
			onChanged = true;
			break;

		case R.id.ais_station_name:
			settings.setAis_station_name_enabled(isChecked);
			onChanged = true;
			break;

		case R.id.ais_show_aton:
			settings.setAis_show_aton_enabled(isChecked);
			if (!isChecked) {
				// Turning the AtoN display off also clears the application's stored atons by
				// setting them to null.
				RalteRoApplication.getInstance().setAtons(null);
			}
			onChanged = true;
			break;

		case R.id.cpa_enabled:
			settings.setCpaEnabled(isChecked);
			onChanged = true;
			break;
		}
		// Settings are saved on every click, even for an id that matches no case; only a matched
		// switch triggers the navigation refresh.
		RalteRoApplication.getInstance().saveSettings(settings);
		if (onChanged) {
			RalteRoApplication.getInstance().refreshNavigation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// Night/Day light mode behavior
		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			// In night mode the inflater is cloned onto a Theme_Holo context, so the inflated
			// widgets take that theme, and the root view is painted black.
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
			LayoutInflater localInflater = inflater
					.cloneInContext(contextThemeWrapper);
			view = localInflater.inflate(R.layout.settings_submenu_ais_layout,
					container, false);
			view.setBackgroundColor(Color.BLACK);
		} else {
			view = inflater.inflate(R.layout.settings_submenu_ais_layout,
					container, false);
		}
		initViews(view);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the Done action commits a field; for any other action the method returns false and
		// the system handles it as usual.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
			// Text that is no number (a lone separator, an MMSI too long for an int) is not taken.
			try {
				switch (v.getId()) {
				case R.id.mmsi:
					String mmsi = v.getText().toString().trim();
					// Surrounding spaces are trimmed, so " 123456789 " is stored as 123456789, and
					// empty text stores 0.
					settings.setOwn_ship_mmsi((mmsi.isEmpty() ? 0 : Integer
							.parseInt(mmsi)));
					RalteRoApplication.getInstance().saveSettings(settings);
					handled = true;
					break;

				case R.id.maximum_distance:
					String maximumDistance = v.getText().toString().trim();
					settings.setCpaMaxDistance(maximumDistance.isEmpty() ? 0.0
							: Double.parseDouble(maximumDistance));
					RalteRoApplication.getInstance().saveSettings(settings);
					handled = true;
					break;
				case R.id.bow_max_distance:
					String bowMaxDistance = v.getText().toString().trim();
					settings.setCpaMaxBowcrossingDistance(bowMaxDistance.isEmpty() ? 0.0
							: Double.parseDouble(bowMaxDistance));
					RalteRoApplication.getInstance().saveSettings(settings);
					handled = true;
					break;
				case R.id.cpa_max_distance:
					String crossingMaxDistance = v.getText().toString().trim();
					settings.setCpaCrossingMaxDistance(crossingMaxDistance
							.isEmpty() ? 0.0 : Double
							.parseDouble(crossingMaxDistance));
					RalteRoApplication.getInstance().saveSettings(settings);
					handled = true;
					break;
				}
			} catch (NumberFormatException e) {
				// A rejected entry still consumes the Done action, but nothing is saved and the
				// field keeps the text that failed to parse.
				handled = true;
			}

		}
		return handled;
	}
}
