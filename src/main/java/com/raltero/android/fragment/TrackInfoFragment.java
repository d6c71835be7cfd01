/*
 * Shows one track's distance and name, and lets the user rename the track through the keyboard's
 * Done action or delete it. The track arrives as a parcelable under selected_object, read from
 * saved state in onCreateView and from the arguments in onStart. Whenever arguments exist, the
 * value from the arguments replaces the restored one, and showTrack then fills the two views.
 * Rename and delete both go through this fragment's own TrackTable, and delete also makes the
 * chart layer reload and redraw.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.model.Track;
import com.raltero.android.util.UiUtils;

public class TrackInfoFragment extends Fragment implements OnClickListener, OnEditorActionListener {
	private EditText nameEdit;
	private TextView distanceView;
	private Track track;
	private TrackTable trackStorage = new TrackTable();

	private void bindViews(View v) {
		distanceView = (TextView) v.findViewById(R.id.distance);
		nameEdit = (EditText) v.findViewById(R.id.name);
		nameEdit.setOnEditorActionListener(this);

		v.findViewById(R.id.delete_track).setOnClickListener(this);
		
		// Night mode: black backgrounds
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			distanceView.setBackgroundColor(Color.BLACK);
			nameEdit.setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.delete_track).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.track_distance_layout).setBackgroundColor(Color.BLACK);
			v.findViewById(R.id.track_name_layout).setBackgroundColor(Color.BLACK);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_track:
			// Relies on track being set by onStart or by restored state; after the delete, the
			// chart layer reloads and redraws.
			trackStorage.deleteTrack(track);
			RalteRoApplication.getInstance().getMainActivity().getChartLayer().reloadAndRedraw();
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
			layout = inflater.inflate(R.layout.dialog_track_info, container, false);
			layout.setBackgroundColor(Color.BLACK);
		}else{
			layout = inflater.inflate(R.layout.dialog_track_info, container, false);
		}
		// The restored track is read before onStart runs, and onStart overwrites it whenever
		// arguments exist.
		if (savedInstanceState != null) {
			track = savedInstanceState.getParcelable("selected_object");
		}
		bindViews(layout);
		return layout;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// On Done the keyboard is hidden and the name is trimmed. A changed name is saved through
		// updateTrack together with the previous name, an unchanged name writes nothing, and an
		// empty name raises an alert and puts the current name back.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
			String text = v.getText().toString().trim();
			if(!text.isEmpty()){
				if(!text.equals(track.getName())){
					String oldName = track.getName();
					track.setName(text);
					trackStorage.updateTrack(track, oldName);
				}
			} else {
				UiUtils.showAlert(getActivity(), R.string.track_info__empty_track_name);
				v.setText(track.getName());
			}
			// True marks Done as handled; any other action returns false and keeps its default
			// handling.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if (args != null) {
			track = args.getParcelable("selected_object");
			showTrack(track);
		}
	}

	private void showTrack(Track track) {
		// Prints two decimals in the default locale followed by M, so a distance of 3.456 shows as
		// 3.46M.
		distanceView.setText(String.format("%.2f", track.getDistance()) + "M");
		nameEdit.setText(track.getName());
	}
}
