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
import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.model.Track;

import java.util.List;

/**
 * Lists the stored track names. A name tap toggles the selected track; the info icon shows the
 * track.
 */
public class TrackAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private TrackRowHolder holder;
    private List<String> trackNames;
    private Track selectedTrack;
    private TrackTable trackStore;

    public TrackAdapter(Activity activity) {

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        }else {
            inflater = LayoutInflater.from(activity);
        }

        // Load tracks from the data store.

        trackStore = new TrackTable();

        // Names are read from the store now, and afterwards only when reloadTracks is called.
        reloadTracks();

        // The initial selection comes from the application. After that, only selectTrack updates
        // this copy.
        selectedTrack = RalteRoApplication.getInstance().getTracks().getSelectedTrack();
    }
    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        return (trackNames != null) ? trackNames.size() : 0;
    }

    /**
     * Returns the track name at position.
     */
    @Override
    public Object getItem(int position) {
        return trackNames.get(position);
    }

    /**
     * Returns the item's id at position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns a view for the track at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items are names, not Track objects. A Track is loaded from the store only when a row is
        // tapped.
        final String trackName = (String) getItem(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new TrackRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            row.setTag(holder);
        }
        else {
            holder = (TrackRowHolder) row.getTag();
        }

        // Bind the name of the track to the name view.

        holder.nameView.setText(trackName);

        // Select/deselect track on click.

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrack(trackName);
                notifyDataSetChanged();
            }
        });

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }

        // Show the track on click.

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up by name at click time, so the version currently stored is the one
                // shown.
                RalteRoApplication.getInstance().showTrack(trackStore.getTrackByName(trackName), true);
            }
        });

        // Set the background of the row depending on its selection state.

        if (selectedTrack != null && selectedTrack.getName().equals(trackName)) {
            // Selection is matched by name. Both branches set a color so recycled rows are reset.
            row.setBackgroundColor(0xFFA9E2F3);
        }
        else {
            row.setBackgroundColor(Color.WHITE);
        }

        return row;
    }

    /**
     * Re-reads the names from the store. Callers must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void reloadTracks() {
        trackNames = trackStore.getAllTrackNames();
    }

    /**
     * Selects the track with the given name, or deselects it if it is already selected.
     *
     * @param trackName The name of the clicked track.
     */
    private void selectTrack(String trackName) {

        Track selectedTrack;

        // Tapping the selected name clears the selection, so null is passed to the application.
        if (this.selectedTrack != null && this.selectedTrack.getName().equals(trackName)) {
            selectedTrack = null;
        }
        else {
            selectedTrack = trackStore.getTrackByName(trackName);
        }

        RalteRoApplication.getInstance().selectTrack(selectedTrack);
        // Kept in step with the application so that row highlighting matches its selection.
        this.selectedTrack = selectedTrack;
    }

    /**
     * View holder for the different UI elements.
     */
    static class TrackRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }
}
