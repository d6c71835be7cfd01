/*
 * Lists stored polars in rows of the shared list_row layout and highlights the list's current
 * polar. The constructor loads all polars from PolarTable into a new PolarList, and getView binds
 * each row's name and its two click targets. A name click goes through selectPolar, whose effect
 * depends on the editMode flag set by setEditMode: in edit mode it moves the stored selected flag
 * to the clicked polar and pops the back stack, otherwise it shows the polar. The info icon shows
 * the polar in both modes.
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
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.model.Polar;
import com.raltero.android.model.PolarList;

public class PolarAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private PolarList polars;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it is not tied to
     * any one row.
     */
    private PolarRowHolder holder;
    /**
     * Starts false and changes only through setEditMode; it is read when a name is clicked, so a
     * switch affects the next click and not rows already shown.
     */
    private boolean editMode;

    public PolarAdapter(Activity activity) {

        // A nonzero light state wraps the activity in the Holo theme, so rows inflated through
        // this inflater take that theme; otherwise the activity's own theme applies.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        }else {
            inflater = LayoutInflater.from(activity);
        }

        editMode = false;

        // Load polars from the data store.

        polars = new PolarList();
        // Item order and count come from what getAllPolars returns at construction, and this class
        // does not reload them later.
        polars.setPolarList(new PolarTable().getAllPolars());
    }
    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        return (polars != null) ? polars.getPolarList().size() : 0;
    }

    /**
     * Returns the polar at position.
     */
    @Override
    public Object getItem(int position) {
        return polars.getPolarList().get(position);
    }

    /**
     * Returns the item's id at position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns a view for the polar at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Polar polar = polars.getPolarList().get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new PolarRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            // Storing the holder as the row's tag lets a recycled convertView skip the
            // findViewById lookups.
            row.setTag(holder);
        }
        else {
            holder = (PolarRowHolder) row.getTag();
        }

        // Bind the name of the polar to the name view.

        holder.nameView.setText(polar.getName());

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }

        // Listeners are set again on every bind, so a recycled row's views act on the polar now
        // bound, not the one they first showed.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectPolar(polar);
                notifyDataSetChanged();
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (polars.getCurrentPolar() == polar) {
                    RalteRoApplication.getInstance().showPolar(polar);

                    notifyDataSetChanged();
                }
                else {
                    RalteRoApplication.getInstance().showPolar(polar);
                    notifyDataSetChanged();
                }
            }
        });

        // Set the background of the row depending on its selection state.

        if (!(polars.getCurrentPolar() == null) && polars.getCurrentPolar().equals(polar)) {
            // The null check ahead of equals means a list with no current polar shows every row in
            // white instead of throwing.
            row.setBackgroundColor(0xFFA9E2F3);
        }
        else {
            row.setBackgroundColor(Color.WHITE);
        }

        return row;
    }


    public void setEditMode(boolean mode){
        this.editMode = mode;
    }

    /**
     * Stores the given polar as the selected one in edit mode, otherwise shows it.
     *
     * @param polar The selected polar.
     */
    private void selectPolar(Polar polar) {

        // In edit mode the click changes the stored selection; the adapter's own list is not
        // touched here.
        if(editMode){
            PolarTable polarTable = new PolarTable();

            // unmark the old selected polar
            Polar oldPolar = polarTable.getSelectedPolar();
            // With no polar stored as selected, only the clicked polar is written.
            if(oldPolar != null){
                oldPolar.setSelected(false);
                polarTable.updatePolar(oldPolar, oldPolar.getName());
            }

            // mark the new selected polar
            polar.setSelected(true);
            // The new flag is written after the old one is cleared, so if both records are the
            // same polar the stored end state is selected.
            polarTable.updatePolar(polar, polar.getName());

            // Pops one entry only when the stack holds any, returning from the edit screen after
            // the choice is saved.
            if(RalteRoApplication.getInstance().getMainActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                RalteRoApplication.getInstance().getMainActivity().getSupportFragmentManager().popBackStack();
            }

        }else {

            RalteRoApplication.getInstance().showPolar(polar);
        }
    }

    /**
     * View holder for the different UI elements.
     */
    static class PolarRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }
}
