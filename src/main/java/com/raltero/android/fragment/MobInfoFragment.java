/*
 * Displays the stored man-overboard position and its distance/bearing from the current location,
 * and lets the user clear that position after a confirmation dialog. onCreateView calls initViews,
 * which binds the views and also picks the context used for dialogs. onStart then calls
 * updateMobInfo to fill the views from the Settings object held in a field. Confirming deletion
 * disables the flag, clears the location, saves the settings and refreshes the map, drawer and top
 * bar.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.UiUtils;

/**
 * Fragment that shows info about the man overboard.
 */
public class MobInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Read when the fragment instance is created; deleteListener changes and saves this same
     * object.
     */
    private Settings settings = RalteRoApplication.getInstance().getSettings();

    private TextView nameLabel;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView dstBrgView;

    //Required for night mode
    private Context context;

    /**
     * Needs both the stored position and a current fix for a distance. Without a stored position
     * the latitude/longitude views are not written and the distance shows "-/-".
     */
    private void updateMobInfo() {
        Location loc = RalteRoApplication.getInstance().getMainActivity().getLocation();
        Location mobLoc = settings.getMobLocation();
        String[] dstBrg = null;
        if (mobLoc != null) {
            latitudeView.setText(LocationUtils.formatLatitude(getActivity(), mobLoc.getLatitude(), false));
            longitudeView.setText(LocationUtils.formatLongitude(getActivity(), mobLoc.getLongitude(), false));
            if (loc != null) {
                dstBrg = LocationUtils.formatDistanceBearing(loc.getLatitude(), loc.getLongitude(),
                        mobLoc.getLatitude(), mobLoc.getLongitude());
            }
        }

        // The two array elements are joined as distance "/" bearing, matching the format in
        // MarkInfoFragment.
        dstBrgView.setText(dstBrg == null ? "-/-" : dstBrg[0] + "/" + dstBrg[1]);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The which argument is not checked. The settings are changed and saved before the map
     * refresh, drawer close and top bar refresh that follow.
     */
    private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Disable mob
            settings.setMob_enabled(false);
            //Remove location so it cannot be restored.
            settings.setMobLocation(null);
            //Store settings
            RalteRoApplication.getInstance().saveSettings(settings);
            //Update marker
            RalteRoApplication.getInstance().refreshMapView();
            //Close dialog
            RalteRoApplication.getInstance().getMainActivity().closeDrawer();
            //Refresh UI
            RalteRoApplication.getInstance().getMainActivity().refreshTopBar();
        }
    };

    @Override
    public void onClick(View v) {
        // When the flag is off the click does nothing, so no confirmation dialog appears.
        if (v.getId() == R.id.delete_mob) {
            //Check if mob is enabled
            if (settings.isMob_enabled()) {
                //Show delete confirmation
                UiUtils.showConfirmDialog(context, R.string.settings__lbl__mob_delete_title,
                        R.string.settings__lbl__mob_delete_msg, deleteListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_mob_info, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start, so the position and distance are recomputed each time the
        // fragment becomes visible.
        updateMobInfo();
    }

    /**
     * Initializes all views in this fragment.
     * In night mode, dialogs shown from here use the Holo dark theme.
     *
     * @param root This fragment's root view
     */
    private void initViews(View root) {

        nameLabel = (TextView) root.findViewById(R.id.name_lbl);
        // Focusable in touch mode so focus can rest on the label instead of another view.
        nameLabel.setFocusableInTouchMode(true);
        latitudeView = (TextView) root.findViewById(R.id.latitude);
        longitudeView = (TextView) root.findViewById(R.id.longitude);
        dstBrgView = (TextView) root.findViewById(R.id.dst_brg);

        //Set listeners
        TextView deleteBtn = (TextView) root.findViewById(R.id.delete_mob);
        deleteBtn.setOnClickListener(this);

        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            nameLabel.setBackgroundColor(Color.BLACK);
            latitudeView.setBackgroundColor(Color.BLACK);
            longitudeView.setBackgroundColor(Color.BLACK);
            dstBrgView.setBackgroundColor(Color.BLACK);

            root.findViewById(R.id.mob_info_view).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mob_info_inner_view).setBackgroundColor(Color.BLACK);

            root.findViewById(R.id.mob_delete_mob_layout).setBackgroundColor(Color.BLACK);
            root.findViewById(R.id.mob_scroll_view).setBackgroundColor(Color.BLACK);
            // Dialogs from onClick use this context, so in night mode they use the dark Holo
            // theme. The field is set only here, so onClick relies on onCreateView having run.
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
        } else {
            context = getActivity();
        }
    }

}
