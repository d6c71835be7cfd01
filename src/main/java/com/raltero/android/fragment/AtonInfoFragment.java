/*
 * Displays the details of one selected Aton. onCreateView inflates the info layout, painted black
 * in night mode, restores any saved Aton and looks up the views. onStart then reads the Aton
 * passed under "selected_object" in the arguments and fills in the name plus one key/value row for
 * each non-empty field. The inflater saved in onCreateView is the one addRow uses to build those
 * rows.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Aton;

public class AtonInfoFragment extends Fragment {

	private LinearLayout parentLayout;
	private TextView nameView;
	/**
	 * Set from the saved state in onCreateView, and replaced from the arguments in onStart
	 * whenever arguments are present.
	 */
	private Aton aton;
	private LayoutInflater inflater;

	private void initViews(View view) {
		nameView = (TextView) view.findViewById(R.id.name);
		parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);

		// Night/Day light mode behavior
		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			parentLayout.setBackgroundColor(Color.BLACK);
			nameView.setBackgroundColor(Color.BLACK);
		}

	}

	/**
	 * The caller must have set aton and run initViews first. Rows are added in a fixed order:
	 * type, AtoN type, then position status.
	 */
	private void bindAton() {
		nameView.setText(aton.getName());
		addRow(R.string.aton_info__lbl__type, aton.getType());
		addRow(R.string.aton_info__lbl__aton_type, aton.getAtonType());
		addRow(R.string.aton_info__lbl__pos_status, aton.getPosStatus());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// Night/Day light mode behavior
		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
			LayoutInflater localInflater = inflater
					.cloneInContext(contextThemeWrapper);
			view = localInflater.inflate(R.layout.dialog_aton_or_ws_info,
					container, false);
			view.setBackgroundColor(Color.BLACK);
		} else {
			view = inflater.inflate(R.layout.dialog_aton_or_ws_info, container,
					false);
		}
		// The view's own (in night mode themed) inflater is kept for addRow, which inflates rows
		// later, during onStart.
		this.inflater = LayoutInflater.from(view.getContext());
		if (savedInstanceState != null) {
			aton = savedInstanceState.getParcelable("selected_object");
		}
		initViews(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = getArguments();
		if (bundle != null) {
			aton = bundle.getParcelable("selected_object");
			// Rows from an earlier start are removed first, so they are not added twice.
			parentLayout.removeAllViews();
			bindAton();
		}
	}

	private void addRow(int resKey, String value) {
		// A field that is null or empty gets no row, so an Aton with only a type yields a single
		// row.
		if (TextUtils.isEmpty(value)) {
			return;
		}

		View row = inflater.inflate(R.layout.row_aton_or_ws_info, null);
		((TextView) row.findViewById(R.id.key)).setText(resKey);
		((TextView) row.findViewById(R.id.value)).setText(value);
		parentLayout.addView(row);
	}
}
