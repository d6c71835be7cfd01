/*
 * Lists AIS targets as name rows for a search screen, and turns a row click into either map
 * centering plus a search-history update, or a new search. The constructor picks an inflater
 * themed with Holo when the light-state setting is nonzero, and getView reuses rows through a
 * TargetHolder kept in the view tag. Each row gets its own TargetClickListener bound to its
 * target. History is read from and written back to the main activity's settings as an array whose
 * newest entry is last.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.fragment.AisSearchFragment;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Position;
import com.raltero.android.model.Settings;

import java.util.ArrayList;
import java.util.List;

public class AisTargetAdapter extends BaseAdapter {

	private List<AISTarget> targets;
	private LayoutInflater inflater;
	/**
	 * Holds the holder most recently created or fetched by getView; it only refers to the row
	 * being bound during that call.
	 */
	private TargetHolder holder;
	/**
	 * Receives search requests when a row that is already in history is clicked.
	 */
	private AisSearchFragment listener;

	static class TargetHolder {
		public TextView name;
		public ImageView icon;
	}

	public AisTargetAdapter(Activity activity, List<AISTarget> targets,
			AisSearchFragment listener) {
		Settings set = RalteRoApplication.getInstance().getSettings();
		if (set.getSelected_light_state() != 0) {
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
					activity, android.R.style.Theme_Holo);
			inflater = LayoutInflater.from(contextThemeWrapper);
		} else {
			inflater = LayoutInflater.from(activity);
		}
		this.listener = listener;
		this.targets = targets;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return targets != null ? targets.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return targets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setTargets(List<AISTarget> targets) {
		this.targets = targets;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AISTarget t = ((AISTarget) getItem(position));

		View vi = convertView;
		if (vi == null) {
			Settings set = RalteRoApplication.getInstance().getSettings();
			if (set.getSelected_light_state() != 0) {
				// The parent is painted black only when a new row is inflated and the light-state
				// setting is nonzero.
				parent.setBackgroundColor(Color.BLACK);
			}

			vi = inflater.inflate(R.layout.list_row, null);

			holder = new TargetHolder();
			holder.name = (TextView) vi
					.findViewById(R.id.name);
			holder.icon = (ImageView) vi
					.findViewById(R.id.imageView_info);

			vi.setTag(holder);
		} else
			holder = (TargetHolder) vi.getTag();

		holder.name.setText(t.getName());
		// The info icon in the shared list_row layout is always hidden for targets.
		holder.icon.setVisibility(View.GONE);

		// A fresh listener is set on every bind, so a recycled row clicks through to its current
		// target and not to the one it showed before.
		vi.setOnClickListener(new TargetClickListener(t));

		return vi;
	}

	private class TargetClickListener implements View.OnClickListener {
		private AISTarget target;

		public TargetClickListener(AISTarget target) {
			this.target = target;
		}

		@Override
		public void onClick(View v) {
			Position pos = target.getPos();
			// A target that has a position and is not yet in history is centered and recorded. A
			// history entry with a position re-runs the search by its name instead. Without a
			// position the click does nothing.
			if (pos != null && !target.isSearchHistory()) {
				RalteRoApplication.getInstance().centerMap(target.getPos().getLat(),
						target.getPos().getLon());

				AISTarget[] historyTargets = RalteRoApplication.getInstance().getMainActivity().getSettings().getAisHistoryTargets();
				List<AISTarget> newTargets = new ArrayList<AISTarget>();
				// Add new target to history and migrate old targets
				if (historyTargets != null) {
					for (int i = Math.max(0, historyTargets.length - 9); i < historyTargets.length; i++) {
						// Only the newest 9 entries (the end of the array) are carried over. With
						// the clicked target appended, the history holds at most 10 entries. For
						// example, 10 old entries keep the last 9 and the clicked one becomes the
						// tenth.

						if (historyTargets[i].getMmsi() != target.getMmsi()) {
							// Only entries with a different MMSI are kept, so the clicked target
							// is never listed twice; if one of the last 9 matched, the new history
							// holds fewer than 10 entries.
							newTargets.add(historyTargets[i]);
						}
					}
					
				}
				// Marking the target as history makes later clicks on it take the search branch
				// instead.
				target.setSearchHistory(true);
				newTargets.add(target);
				historyTargets = newTargets.toArray(new AISTarget[newTargets.size()]);
				// Writing the rebuilt array back replaces the stored history, with the clicked
				// target last.
				RalteRoApplication.getInstance().getMainActivity().getSettings().setAisHistoryTargets(historyTargets);
			}
			else if (pos != null) {
				listener.search(target.getName());
			}
		}

	}

}
