/*
 * Lists stored GRIB entries and lets a tap either open a GRIB on the main activity or, in a
 * selection mode, record it as the selected entry in the GRIB table. By default all gribs are
 * listed; single-select mode lists wind gribs and multi-select mode lists current gribs, each
 * setter reloading the list and redrawing. In either selection mode the entry previously marked
 * selected is cleared before the tapped one is stored as selected, and the grib layer is refreshed
 * when its state is non-zero. Rows reuse recycled views through a tag holder, and the current grib
 * gets a highlight background.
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

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.model.Grib;
import com.raltero.android.model.GribList;

public class GribListAdapter extends BaseAdapter {

    /**
     * Holds the listed gribs and the current grib used for the row highlight.
     */
    private GribList gribList;
    private LayoutInflater inflater;
    /**
     * Shared field reassigned in each getView call; listeners capture the item, not this holder.
     */
    private GribRowHolder holder;
    /**
     * At most one of the two modes is true, because each setter clears the other.
     */
    private boolean isSingleSelect;
    private boolean isMultiSelect;

    public GribListAdapter(Activity activity) {
        // A non-zero light state inflates rows through a Holo theme wrapper so they take the dark
        // theme.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            this.inflater = LayoutInflater.from(new ContextThemeWrapper(
                    activity, android.R.style.Theme_Holo));
        } else {
            this.inflater = LayoutInflater.from(activity);
        }
        isSingleSelect = false;
        isMultiSelect = false;

        gribList = new GribList();
        GribTable gribStore = new GribTable();
        gribList.setGribList(gribStore.getAllGribs());
    }

    @Override
    public int getCount() {
        return gribList != null ? gribList.getGribList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return gribList.getGribList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView and its tagged holder when available, inflating a new row only when
        // none is given.
        final Grib item = gribList.getGribList().get(position);
        View row;
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_row, null);
            holder = new GribRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (GribRowHolder)row.getTag();
        }

        holder.nameView.setText(item.getName());
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state()!=0){
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a selection mode a tap only updates the stored selection; otherwise the grib
                // is loaded from its file and shown only if loading returned a result.
                if (isSingleSelect || isMultiSelect) {
                    //----------------------------------------------------------------
                    //just update selection
                    //----------------------------------------------------------------
                    applyGribSelection(item);
                    notifyDataSetChanged();
                } else {

                    Grib loadedGrib = ChartLibrary.loadGrib(item.getFilename());

                    if (loadedGrib != null) {
                        RalteRoApplication
                                .getInstance()
                                .getMainActivity()
                                .showGrib(loadedGrib);
                    }
                }
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches do the same thing: redraw, then ask the application to show the
                // tapped grib.
                if (gribList.getCurrentGrib() == item) {
                    notifyDataSetChanged();
                    RalteRoApplication.getInstance().showGrib(item);
                } else {
                    notifyDataSetChanged();
                    RalteRoApplication.getInstance().showGrib(item);
                }
            }
        });

        // Every row sets its background, so a recycled row loses an earlier highlight unless it
        // shows the current grib.
        if (gribList.getCurrentGrib() != null && gribList.getCurrentGrib().equals(item)) {
            row.setBackgroundColor(0xffa9e2f3);
        } else {
            row.setBackgroundColor(Color.WHITE);
        }
        return row;
    }

    /**
     * Even when called with false the list stays limited to wind gribs until reloadGribs runs.
     */
    public void setSingleSelectMode(boolean b) {
        isMultiSelect = false;
        isSingleSelect = b;
        GribTable gribStore = new GribTable();
        gribList.setGribList(gribStore.getWindGribs());
        notifyDataSetChanged();
    }

    public void setMultiSelectMode(boolean b) {
        isSingleSelect = false;
        isMultiSelect = b;
        GribTable gribStore = new GribTable();
        gribList.setGribList(gribStore.getCurrentGribs());
        notifyDataSetChanged();
    }

    public void reloadGribs() {
        GribTable gribStore = new GribTable();
        gribList.setGribList(gribStore.getAllGribs());
        notifyDataSetChanged();
    }

    static class GribRowHolder
    {
        public TextView nameView;
        public ImageView infoIcon;
    }

    /**
     * The selected entry is found through the table, cleared and written back before the tapped
     * item is marked, so the table ends with this item as its selected wind or current grib.
     */
    private void applyGribSelection(Grib item) {
        if (isSingleSelect) {
            GribTable gribStore = new GribTable();
            Grib selected = gribStore.getSelectedWindGrib();
            if (selected != null) {
                selected.setSelected(false);
                gribStore.updateGrib(selected, selected.getName());
            }
            item.setSelected(true);
            gribStore.updateGrib(item, item.getName());
            if (RalteRoApplication.getInstance().getMainActivity().getGribLayer().getState() != 0) {
                RalteRoApplication.getInstance().getMainActivity().getGribLayer().refresh();
            }
        } else if (isMultiSelect) {
            GribTable gribStore = new GribTable();
            Grib selected = gribStore.getSelectedCurrentGrib();
            if (selected != null) {
                selected.setSelected(false);
                gribStore.updateGrib(selected, selected.getName());
            }
            item.setSelected(true);
            gribStore.updateGrib(item, item.getName());
            if (RalteRoApplication.getInstance().getMainActivity().getGribLayer().getState() != 0) {
                RalteRoApplication.getInstance().getMainActivity().getGribLayer().refresh();
            }
        } else {
            RalteRoApplication.getInstance().showGrib(item);
        }
    }
}
