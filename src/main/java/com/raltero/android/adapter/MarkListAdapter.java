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
import com.raltero.android.model.Mark;
import com.raltero.android.model.MarkList;

/**
 * Lists the application's marks. Tapping a name toggles the mark's selection and centers the map
 * on it; tapping the info icon opens the mark.
 */
public class MarkListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private MarkList marks;
    private MarkRowHolder holder;

    public MarkListAdapter(Activity activity) {

        // Any non-zero light state inflates rows with the dark Holo theme. Zero keeps the
        // activity's own theme.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        } else {
            inflater = LayoutInflater.from(activity);
        }

        // Fetched once, so every later call reads this same MarkList reference.
        marks = RalteRoApplication.getInstance().getMarks();
    }
    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never asked for a position.
        return (marks != null) ? marks.getMarkList().size() : 0;
    }

    /**
     * Returns the mark at position.
     */
    @Override
    public Object getItem(int position) {
        return marks.getMarkList().get(position);
    }

    /**
     * Returns the item's id at position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not stay with its mark when the list changes.
        return position;
    }

    /**
     * Returns a view for the mark at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Mark mark = marks.getMarkList().get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new MarkRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            // The holder is kept as the row's tag so that recycled rows skip the findViewById
            // lookups.
            row.setTag(holder);
        }
        else {
            holder = (MarkRowHolder) row.getTag();
        }

        // Bind the name of the mark to the name view.

        holder.nameView.setText(mark.getName());

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }


        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMark(mark);
                // Redraw so the highlight moves to the newly selected row.
                notifyDataSetChanged();
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RalteRoApplication.getInstance().showMark(mark, false);
            }
        });

        // Set the background of the row depending on its selection state.

        if (mark.isSelected()) {
            // Both branches set a color, so a recycled row never keeps the previous mark's
            // highlight.
            row.setBackgroundColor(0xFFA9E2F3);
        }
        else {
            row.setBackgroundColor(Color.WHITE);
        }

        return row;
    }

    /**
     * Selects the given mark, or deselects it if it is already selected.
     *
     * @param mark The clicked mark.
     */
    private void selectMark(Mark mark) {
        // If the selected mark has been clicked, deselect it.

        if (marks.getSelectedMark() == mark) {
            // The match is by identity. A second tap on the same Mark object clears the selection
            // in both the application and the main activity.
            RalteRoApplication.getInstance().selectMark(null);
            RalteRoApplication.getInstance().getMainActivity().updateMarkInstrument(null);
        }

        // Otherwise select the mark and center the map on it.

        else {
            RalteRoApplication.getInstance().selectMark(mark);
            RalteRoApplication.getInstance().centerMap(mark.getLat(), mark.getLon());
            RalteRoApplication.getInstance().getMainActivity().updateMarkInstrument(mark);
        }
    }

    /**
     * View holder for the different UI elements.
     */
    static class MarkRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }

}
