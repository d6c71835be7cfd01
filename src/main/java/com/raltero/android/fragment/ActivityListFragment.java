/*
 * Displays a list backed by PolarAdapter. When the light-state setting is nonzero, it uses a
 * Holo-themed layout on a black background. onCreateView inflates the layout, labels the header
 * and hides the add button. onViewCreated then builds the adapter and switches it to edit mode
 * when the fragment's arguments carry a POLAR_CHOOSER selector.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.PolarAdapter;
import com.raltero.android.model.ActionSelector;

public class ActivityListFragment extends ListFragment implements OnClickListener {

	@Override
	public void onClick(View view) {
		// The add_button case performs no action, and onCreateView also makes that button
		// invisible.
		switch (view.getId()) {
		case R.id.add_button:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int selected_light_state = RalteRoApplication.getInstance().getSettings()
				.getSelected_light_state();

		View view;
		// Any nonzero light state selects the dark variant. Zero uses the caller's inflater
		// unchanged.
		if (selected_light_state != 0) {

			final Context contextThemeWrapper = new ContextThemeWrapper(
					getActivity(), android.R.style.Theme_Holo);
			// The cloned inflater resolves theme attributes from Theme_Holo, so the inflated views
			// get Holo styling without depending on the activity's current theme.
			final LayoutInflater localInflater = inflater
					.cloneInContext(contextThemeWrapper);
			view = localInflater.inflate(R.layout.activity_list, container,
					false);

			view.setBackgroundColor(Color.BLACK);
		} else {
			view = inflater.inflate(R.layout.activity_list, container, false);
		}
		TextView labelView = (TextView) view.findViewById(R.id.header_lbl);
		labelView.setText(R.string.polar_list__lbl__polar);
		labelView.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_action_tools, 0, 0, 0);
		View addButton = view.findViewById(R.id.add_button);
		// INVISIBLE keeps the button's space in the header layout, which GONE would remove.
		addButton.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int selected_light_state = RalteRoApplication.getInstance().getSettings()
				.getSelected_light_state();
		// The list view gets its own black background here because it is drawn over the root view
		// colored in onCreateView.
		if (selected_light_state != 0) {
			getView().setBackgroundColor(getResources().getColor(android.R.color.black));
			getActivity().setTheme(android.R.style.Theme_Holo);

			getListView().setBackgroundColor(
					getResources().getColor(android.R.color.black));

		}

		PolarAdapter polarAdapter = new PolarAdapter(getActivity());

		Bundle arguments = getArguments();
		if (arguments != null) {
			// Only POLAR_CHOOSER changes the adapter. Missing arguments, a missing selector or any
			// other selector value leave the adapter's edit mode at its default.
			ActionSelector selector = arguments.getParcelable("selected_object");

			if (selector != null) {
				switch (selector.getSelector()) {
				case POLAR_CHOOSER:
					polarAdapter.setEditMode(true);
					break;
				}
			}

		}

		// The adapter is attached last, so its edit mode is already chosen when the list first
		// binds rows.
		setListAdapter(polarAdapter);
	}

}
