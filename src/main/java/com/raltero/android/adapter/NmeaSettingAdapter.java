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
import com.raltero.android.model.NmeaSetting;

import java.util.List;

/**
 * Lists the NMEA device settings. Tapping either the name or the info icon opens the setting's
 * details.
 */
public class NmeaSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NmeaSetting> nmeaSettings;
    private NmeaRowHolder holder;

    public NmeaSettingAdapter(Activity activity) {

        // Any non-zero light state inflates rows with the dark Holo theme. Zero keeps the
        // activity's own theme.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        }else {
            inflater = LayoutInflater.from(activity);
        }

        // Read once, so the adapter keeps using this list reference.
        nmeaSettings = RalteRoApplication.getInstance().getSettings().getNmeaSettingList();
    }

    /**
    * Returns the number of items.
    */
    @Override
    public int getCount() {
        // A null list counts as empty, so no position is ever requested.
        return (nmeaSettings != null) ? nmeaSettings.size() : 0;
    }

    /**
    * Returns the setting at position.
    */
    @Override
    public Object getItem(int position) {
        return nmeaSettings.get(position);
    }

    /**
    * Returns the item's id at position.
    */
    @Override
    public long getItemId(int position) {
        // Ids are positions and do not follow a setting when the list changes.
        return position;
    }

    /**
    * Returns a view for the setting at position.
    */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final NmeaSetting setting = nmeaSettings.get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {
            row = inflater.inflate(R.layout.list_row, null);

            holder = new NmeaRowHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.infoIcon = (ImageView) row.findViewById(R.id.imageView_info);

            // The holder is stored as the tag so that recycled rows reuse the looked-up views.
            row.setTag(holder);
        }
        else {
            holder = (NmeaRowHolder) row.getTag();
        }

        // The connection icon is set on every bind, so a recycled row shows this setting's state.
        if (setting.isConnected()) {
            holder.infoIcon.setBackgroundResource(R.drawable.ic_gps_fixed_black_24dp);
        }
        else {
            holder.infoIcon.setBackgroundResource(R.drawable.ic_gps_not_fixed_black_24dp);
        }

        // Bind the name of the setting to the name view.

        holder.nameView.setText(setting.getName());

        // In a non-zero light state, the list and the name backgrounds turn black.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parent.setBackgroundColor(Color.BLACK);
            holder.nameView.setBackgroundColor(Color.BLACK);
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(setting);
                notifyDataSetChanged();
            }
        });

        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              notifyDataSetChanged();
              RalteRoApplication.getInstance().showNmeaSetting(setting);
          }
        });
        
        return row;
    }

    /**
     * Shows the given NMEA device setting.
     *
     * @param setting The selected setting.
     */
    private void selectSetting(NmeaSetting setting) {

        // Refresh the list before navigating to the setting's detail view.
        notifyDataSetChanged();

        RalteRoApplication.getInstance().showNmeaSetting(setting);
    }

    /**
     * View holder for the different UI elements.
     */
    static class NmeaRowHolder {
        public TextView nameView;
        public ImageView infoIcon;
    }

}
