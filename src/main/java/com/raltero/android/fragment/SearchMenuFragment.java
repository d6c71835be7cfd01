/*
 * Shows a menu with two entries, AIS search and chart search. A click on either entry builds a new
 * search fragment of that kind and hands it to the application object to display. When the
 * light-state setting is nonzero, the root and both entries get a dark theme and black
 * backgrounds.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;

/**
 * Fragment that opens the AIS or chart search
 */
public class SearchMenuFragment extends Fragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.dialog_search, container, false);
            view.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.search_ais).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.search_chart).setBackgroundColor(Color.BLACK);
        }else {
            view = inflater.inflate(R.layout.dialog_search, container, false);
        }

        bindClickListeners(view);
        return view;
    }

    /**
     * Binds search layout events
     * @param rootView Search layout
     */
    private void bindClickListeners(View rootView) {
        rootView.findViewById(R.id.search_ais).setOnClickListener(this);
        rootView.findViewById(R.id.search_chart).setOnClickListener(this);
    }

    /**
     * Opens the search that was clicked
     * @param view Clicked view
     */
    @Override
    public void onClick(View view) {
        // Clicks on any other view fall through the switch and do nothing.
        switch(view.getId()){
            case R.id.search_ais:
                openFragment(new AisSearchFragment());
                break;
            case R.id.search_chart:
                openFragment(new ChartSearchFragment());
                break;
        }
    }

    private void openFragment(Fragment fragment){
        setSearchActive(true);
        // Every click creates a fresh fragment, so one search's results are not carried into the
        // next.
        RalteRoApplication.getInstance().showFragment(fragment);
    }

    public void setSearchActive(boolean isActive){
        // No-op
    }
}
