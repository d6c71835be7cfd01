/*
 * Lists marks through MarkListAdapter and creates a new mark at the application's current latitude
 * and longitude when the add button is pressed. onCreateView inflates the shared list layout,
 * themes it dark when the light state setting is nonzero, sets the header and wires the add
 * button. onViewCreated then attaches the adapter.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.MarkListAdapter;
import com.raltero.android.model.Mark;

/**
 * Fragment that lists all marks.
 */
public class MarkListFragment extends ListFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_button) {

            //Number for the new mark
            int markNr = RalteRoApplication.getInstance().nextMarkId();
            Mark mark = new Mark();
            mark.setId(markNr);
            mark.setLat(RalteRoApplication.getInstance().getLatitude());
            mark.setLon(RalteRoApplication.getInstance().getLongitude());
            String markName = String.format("%03d", markNr);
            markName += " Mark";
            mark.setName(markName);
            //Save mark, add it to the map and close the list
            RalteRoApplication.getInstance().addMark(mark);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Use a dark theme in night mode
        View root;
        // cloneInContext applies the Holo theme only to views inflated here, leaving the
        // activity's own theme unchanged.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            LayoutInflater localInflater =
                    inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_Holo));
            root = localInflater.inflate(R.layout.activity_list, container, false);
            root.setBackgroundColor(Color.BLACK);
        } else {
            root = inflater.inflate(R.layout.activity_list, container, false);
        }

        TextView headerLabel = (TextView) root.findViewById(R.id.header_lbl);
        headerLabel.setText(R.string.mark_list__lbl__marks);
        headerLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag, 0, 0, 0);

        root.findViewById(R.id.add_button).setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is created each time the view is created, so the list is rebuilt when the
        // fragment's view is recreated.
        setListAdapter(new MarkListAdapter(getActivity()));
    }

}
