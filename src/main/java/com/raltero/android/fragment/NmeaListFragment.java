/*
 * Shows the stored NMEA connection settings as a list and lets the user add a TCP or UDP entry.
 * onCreateView inflates the list layout, sets its header text and gear icon and makes this
 * fragment the add button's listener, and onViewCreated attaches an NmeaSettingAdapter. The add
 * button opens a popup whose two items call addConnection, which picks the lowest free id, appends
 * a new NmeaSetting to the settings list and redraws the list. When the selected light state is
 * non-zero, both view callbacks use the Holo theme and paint the screen black.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.NmeaSettingAdapter;
import com.raltero.android.model.NmeaSetting;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Entry point for Tools->NMEA
 */
public class NmeaListFragment extends ListFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button:
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks the TCP or UDP item as handled; any other item
                        // returns false and is left to other handlers.
                        switch (item.getItemId()) {
                            case R.id.nmea_type_tcp:
                                addConnection(NmeaSetting.NMEA_TYPE.TCP, "TCP");
                                return true;
                            case R.id.nmea_type_udp:
                                addConnection(NmeaSetting.NMEA_TYPE.UDP, "UDP");
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.inflate(R.menu.nmea_connection_chooser);
                popup.show();
                break;
        }
    }

    /**
     * Muestro la lista NMEA con su título e icono
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // A non-zero light state selects the dark look: the layout is inflated through a Holo
        // theme wrapper so its widgets take that theme, then the root is painted black.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
            // clone the inflater using the ContextThemeWrapper
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            // inflate the layout using the cloned inflater, not default inflater
            view = localInflater.inflate(R.layout.activity_list, container, false); // inflate the layout
            view.setBackgroundColor(Color.BLACK);
        } else {
            view = inflater.inflate(R.layout.activity_list, container, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.header_lbl);
        textView.setText(R.string.settings__lbl__tools_nmea);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_gear, 0, 0, 0);
        view.findViewById(R.id.add_button).setOnClickListener(this);
        return view;
    }

    /**
     * Aplico el fondo oscuro si no está en modo claro y asigno el adapter
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            // getView() here is the view just created, so the root and the list view are painted
            // black again once the list exists; setTheme only applies to what the activity
            // inflates later.
            getView().setBackgroundColor(getResources().getColor(android.R.color.black));
            getActivity().setTheme(android.R.style.Theme_Holo);
            getListView().setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        NmeaSettingAdapter adapter = new NmeaSettingAdapter(getActivity());
        setListAdapter(adapter);
    }

    /**
     * Suma de conexiones
     */
    private void addConnection(NmeaSetting.NMEA_TYPE type, String name) {
        List<NmeaSetting> list = RalteRoApplication.getInstance().getSettings().getNmeaSettingList();
        // Sorts the list in place by ascending id so the scan below meets ids in order.
        Collections.sort(list, new Comparator<NmeaSetting>() {
            @Override
            public int compare(NmeaSetting o1, NmeaSetting o2) {
                return (o2.getId() > o1.getId()) ? -1 : 1;
            }
        });

			/* debug */
        for (NmeaSetting info : list) {
            Log.i("NmeaFragment", "Occupied id=" + info.getId());
        }

        // currentId is the candidate id, raised past each id equal to it, and prevId is the last
        // id seen. Example: ids 0, 1, 3 raise the candidate to 1 and then 2, and at 3 the
        // candidate 2 differs and exceeds prevId 1, so 2 is chosen. For ids 1, 2 the candidate
        // stays 0, and an empty list also gives 0.
        int currentId = 0;
        int prevId = 0;

        for (NmeaSetting info : list) {
            // A break needs the candidate to differ from this id and to lie above the previous id,
            // which only happens after the previous id was matched; otherwise the candidate is
            // kept.
            if (currentId != info.getId() && currentId > prevId) {
				/* found gap, break loop */
                break;
            }
            if (currentId == info.getId()) {
                currentId = info.getId() + 1;
            }
            prevId = info.getId();
        }

        Log.i("NmeaFragment", "Choosen id=" + currentId);

        NmeaSetting nmeaSetting = new NmeaSetting();
        nmeaSetting.setType(type);
        nmeaSetting.setId(currentId);
        // The name is the type label, an underscore and the current Unix time in seconds, so
        // entries added in different seconds get different names.
        nmeaSetting.setName(name + "_" + (new Date().getTime() / 1000));

			/* add to settings list */
        RalteRoApplication.getInstance().getSettings().getNmeaSettingList().add(nmeaSetting);
        // Asks the list view to redraw its rows so the appended setting shows up.
        getListView().invalidateViews();
    }
}
