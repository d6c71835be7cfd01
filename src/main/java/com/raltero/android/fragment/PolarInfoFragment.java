/*
 * Shows one Polar's name and its upwind and downwind performance values, saves edits to them, and
 * deletes the polar. onCreateView inflates the layout and bindViews wires the three fields and the
 * delete button to this fragment. onStart then takes the polar from the "selected_object" argument
 * and fills the fields. Each field's Done action validates the text, updates the polar and saves
 * it through RalteRoApplication.savePolar. Deletion asks for confirmation, then removes the
 * polar's file and its PolarTable entry before popping the back stack.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.model.Polar;
import com.raltero.android.model.Settings;
import com.raltero.android.util.UiUtils;

import java.io.File;

public class PolarInfoFragment extends Fragment implements OnClickListener,
		OnEditorActionListener {

	private TextView nameLabel;
	private EditText nameField;
	private EditText upwindField;
	private EditText downwindField;
	/**
	 * This field is set from saved state in onCreateView and again from the arguments in onStart.
	 * The editor and delete handlers dereference it, so they depend on one of those having
	 * supplied it.
	 */
	private Polar polar;
	/**
	 * The settings are fetched once at construction, and every light-state check in this class
	 * reads from this object.
	 */
	private Settings settings;

	public PolarInfoFragment() {
		settings = RalteRoApplication.getInstance().getSettings();

	}

	/**
	 * Runs only when the user confirms the dialog opened from onClick.
	 */
	private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			deletePolar();
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not
			// just this fragment.
			getActivity().getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	};

	private void deletePolar() {
		// A null or empty filename, or a file that does not exist, skips file deletion. The
		// PolarTable entry is deleted in every case.
		if (polar.getFilename() != null && !polar.getFilename().equals("")) {
			File file = new File(polar.getFilename());
			if (file.exists()) {
				file.delete();
			}
		}
		PolarTable polarTable = new PolarTable();
		polarTable.deletePolar(polar);
	}

	private void showPolarValues() {
		nameField.setText(polar.getName());
		upwindField.setText(String.valueOf(polar.getPerformanceUpwind()));
		downwindField.setText(String.valueOf(polar.getPerformanceDownwind()));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_polar:
			UiUtils.showConfirmDialog(getActivity(),
					R.string.polar_info__lbl__polar_delete_title,
					R.string.polar_info__lbl__polar_delete_msg, deleteListener);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View dialogView;
		if (settings.getSelected_light_state() != 0) {
			final Context contextThemeWrapper = new ContextThemeWrapper(
					getActivity(), android.R.style.Theme_Holo);

			final LayoutInflater localInflater = inflater
					.cloneInContext(contextThemeWrapper);
			dialogView = localInflater.inflate(R.layout.dialog_polar_info,
					container, false);
			dialogView.setBackgroundColor(Color.BLACK);

		} else {
			dialogView = inflater.inflate(R.layout.dialog_polar_info,
					container, false);
		}

		// Restores the polar under the same key that onStart reads from the arguments.
		if (savedInstanceState != null) {
			polar = savedInstanceState.getParcelable("selected_object");
		}

		bindViews(dialogView);
		return dialogView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Done is handled, and returning true consumes it. Any other action returns false so
		// the field's default handling applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
			// Moving focus to the label takes focus away from the edited field once the keyboard
			// is hidden.
			nameLabel.requestFocus();
			if (v == nameField) {
				String newName = v.getText().toString().trim();
				// The name is trimmed first. An empty result raises an alert and restores the
				// stored name, and an unchanged name saves nothing.
				if (!newName.isEmpty()) {
					if (!newName.equals(polar.getName())) {
						String oldName = polar.getName();
						polar.setName(newName);
						// The previous name is passed alongside the renamed polar. The performance
						// edits below pass the current name for both.
						RalteRoApplication.getInstance().savePolar(polar, oldName);
					}
				} else {
					UiUtils.showAlert(getActivity(), R.string.polar_info__empty_polar);
					v.setText(polar.getName());
				}
			} else if (v == upwindField) {
				try {
					double value = Double.parseDouble(v.getText().toString()
							.trim());
					// The negated comparison rejects values below 0.1 and also NaN, since every
					// comparison with NaN is false. For example, "0.05" and "NaN" raise the alert,
					// while "0.1" is saved.
					if (!(value >= 0.1)) {
						UiUtils.showAlert(getActivity(),
								R.string.polar_info__performance_polar);
					} else {
						polar.setPerformanceUpwind(value);
						RalteRoApplication.getInstance()
								.savePolar(polar, polar.getName());
					}

					// The field is rewritten from the model in both branches, so rejected input
					// reverts and accepted input is normalized, for example "2" shows as "2.0".
					v.setText(String.valueOf(polar.getPerformanceUpwind()));
				} catch (Exception e) {
					UiUtils.showAlert(getActivity(),
							R.string.polar_info__performance_polar);
					v.setText(String.valueOf(polar.getPerformanceUpwind()));
				}
			} else if (v == downwindField) {
				try {
					double value = Double.parseDouble(v.getText().toString()
							.trim());
					if (!(value >= 0.1)) {
						UiUtils.showAlert(getActivity(),
								R.string.polar_info__performance_polar);
					} else {
						polar.setPerformanceDownwind(value);
						RalteRoApplication.getInstance()
								.savePolar(polar, polar.getName());
					}
					// The downwind field follows the same rule as upwind: at least 0.1, and the
					// displayed text is rewritten from the model.
					v.setText(String.valueOf(polar.getPerformanceDownwind()));
				} catch (Exception e) {
					UiUtils.showAlert(getActivity(),
							R.string.polar_info__performance_polar);
					v.setText(String.valueOf(polar.getPerformanceDownwind()));
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Runs on every start, so the fields are refilled from the argument polar, replacing
			// any text typed but not confirmed with Done.
			polar = arguments.getParcelable("selected_object");
			showPolarValues();
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (settings.getSelected_light_state() != 0) {
			getView().setBackgroundColor(Color.BLACK);
			getActivity().setTheme(android.R.style.Theme_Holo);
		}
	}

	/**
	 * Must run before showPolarValues, which writes into these field references. onCreateView
	 * calls it before onStart runs.
	 */
	private void bindViews(View view) {
		nameLabel = (TextView) view.findViewById(R.id.name_lbl);
		nameField = (EditText) view.findViewById(R.id.polar_name);
		nameField.setOnEditorActionListener(this);
		upwindField = (EditText) view.findViewById(R.id.polar_upwind);
		upwindField.setOnEditorActionListener(this);
		downwindField = (EditText) view.findViewById(R.id.polar_downwind);
		downwindField.setOnEditorActionListener(this);

		TextView deleteBtn = (TextView) view.findViewById(R.id.delete_polar);
		deleteBtn.setOnClickListener(this);

		if (settings.getSelected_light_state() != 0) {
			nameLabel.setBackgroundColor(Color.BLACK);
			nameField.setBackgroundColor(Color.BLACK);
			upwindField.setBackgroundColor(Color.BLACK);
			downwindField.setBackgroundColor(Color.BLACK);
			deleteBtn.setBackgroundColor(Color.BLACK);
		}
	}
}
