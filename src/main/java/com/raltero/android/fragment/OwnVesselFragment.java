/*
 * Builds the own-vessel options panel: follow lock, head up, track display, track save, clear and
 * list, GPS use in the foreground and background, the global NMEA switch, and links to boat and
 * NMEA connection settings. bindViews sets each control from the shared Settings object and makes
 * this fragment its click listener. onClick changes the matching setting, starts or stops the
 * track service and NMEA connections, or opens another fragment through the application. Track
 * display, list and clear need isDefaultAllowed, and NMEA pages need hasNavtools2; without them
 * the premium page opens and a toggled switch is turned back off. Every click ends with the
 * settings being saved.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.service.TrackService;
import com.raltero.android.util.ServiceStarter;
import com.raltero.android.util.UiUtils;

/**
 * Opciones de My Vessel: Boat Settings, save track, clear track, list track, show track, Follow lock, Head up, GPS,
 * NMEA Connection ON/OFF.
 */
public class OwnVesselFragment extends Fragment implements OnClickListener, OnEditorActionListener {

    /**
     * Shared settings object taken from the application at construction; the switches read and
     * write it.
     */
    private Settings settings;
    /**
     * Activity captured in bindViews and used as the owner of the clear-track confirm dialog.
     */
    private Context context;
    private Switch trackShowSwitch;
    private TextView ownVesselNmeaView;
    private Switch useNmeaSwitch;
    private Switch useGpsSwitch;
    private Switch useGpsBackgroundSwitch;
    /**
     * Intent for TrackService, built in bindViews and used to start and stop background GPS
     * tracking.
     */
    private Intent trackServiceIntent;
    private Switch followLockSwitch;
    private Switch headUpSwitch;

    public OwnVesselFragment() {
        settings = RalteRoApplication.getInstance().getSettings();
    }

    /**
     * Asigna las vistas del layout, sus valores y los listeners
     */
    private void bindViews(final View view) {
        this.followLockSwitch = (Switch) view.findViewById(R.id.follow_lock);
        followLockSwitch.setOnClickListener(this);
        followLockSwitch.setChecked(settings.isFollowLock());
        this.headUpSwitch = (Switch) view.findViewById(R.id.head_up);
        headUpSwitch.setOnClickListener(this);
        headUpSwitch.setChecked(settings.isHeadUp());
        this.trackShowSwitch = (Switch) view.findViewById(R.id.track_show);
        trackShowSwitch.setOnClickListener(this);
        // Without default access the track switch is shown off whatever the stored value is.
        if (RalteRoApplication.getInstance().isDefaultAllowed()) {
            trackShowSwitch.setChecked(settings.isShow_track());
        } else {
            trackShowSwitch.setChecked(false);
        }
        TextView button = (TextView) view.findViewById(R.id.save_track);
        button.setOnClickListener(this);
        button = (TextView) view.findViewById(R.id.clear_track);
        button.setOnClickListener(this);
        button = (TextView) view.findViewById(R.id.list_track);
        button.setOnClickListener(this);
        this.useGpsSwitch = (Switch) view.findViewById(R.id.use_gps);
        this.useGpsSwitch.setOnClickListener(this);
        this.useGpsSwitch.setChecked(settings.isUse_gps_enabled());
        this.useGpsBackgroundSwitch = (Switch) view.findViewById(R.id.use_gps_in_background);
        this.useGpsBackgroundSwitch.setOnClickListener(this);
        this.useGpsBackgroundSwitch.setChecked(settings.isUse_gps_in_background_enabled());
        this.ownVesselNmeaView = (TextView) view.findViewById(R.id.own_vessel_nmea_connections);
        this.ownVesselNmeaView.setOnClickListener(this);
        // The NMEA connections link only appears while NMEA is globally on; the use_nmea click
        // keeps it in step.
        this.ownVesselNmeaView.setVisibility(settings.isNmeaOnOff() ? View.VISIBLE : View.GONE);
        this.useNmeaSwitch = (Switch) view.findViewById(R.id.use_nmea);
        this.useNmeaSwitch.setOnClickListener(this);
        this.useNmeaSwitch.setChecked(settings.isNmeaOnOff());
        button = (TextView) view.findViewById(R.id.boat_settings);
        button.setOnClickListener(this);
        context = getActivity();
        trackServiceIntent = new Intent(getActivity(), TrackService.class);
        // A non-zero light state paints the root and each row black.
        if (settings.getSelected_light_state() != 0) {
            view.setBackgroundColor(Color.BLACK);
            followLockSwitch.setBackgroundColor(Color.BLACK);
            headUpSwitch.setBackgroundColor(Color.BLACK);
            trackShowSwitch.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.save_track).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.clear_track).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.list_track).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.boat_settings).setBackgroundColor(Color.BLACK);
            useGpsSwitch.setBackgroundColor(Color.BLACK);
            useGpsBackgroundSwitch.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.own_vessel_nmea_connections).setBackgroundColor(Color.BLACK);
        }
    }

    private DialogInterface.OnClickListener clearTrackListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing only happens when a current track exists; the application then sets it to
            // null.
            if (RalteRoApplication.getInstance().getTracks().getCurrentTrack() != null) {
                RalteRoApplication.getInstance().setCurrentTrack(null);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // This is set by cases that need the NMEA connections reinitialised; the reinit runs after
        // the common save at the end.
        boolean reinitNmea = false;
        int viewId = view.getId();
        switch (viewId) {
            case R.id.boat_settings: {
                showFragment(new SymbolSettingsFragment());
                break;
            }
            case R.id.use_nmea: {
                // NMEA needs navtools2; without it the flag and the switch are forced off and the
                // premium page is shown instead.
                if (RalteRoApplication.getInstance().hasNavtools2()) {
                    boolean isChecked = ((Switch) view).isChecked();
                    this.settings.setNmeaOnOff(isChecked);
                    this.ownVesselNmeaView.setVisibility(this.settings.isNmeaOnOff() ? View.VISIBLE : View.GONE);
                    // Turning NMEA on connects the sources in the main activity; turning it off
                    // resets all NMEA connections.
                    if (isChecked) {
                        RalteRoApplication.getInstance().getMainActivity().connectNmeaSources();
                    } else {
                        RalteRoApplication.getInstance().getMainActivity().resetNmeaConnections();
                    }
                    break;
                } else {
                    settings.setNmeaOnOff(false);
                    ((Switch) view).setChecked(false);
                    showFragment(new PremiumDetailsFragment());
                }
                break;
            }
            case R.id.use_gps: {
                boolean isChecked = ((Switch) view).isChecked();
                this.settings.setUse_gps_enabled(isChecked);
                // GPS use is the only case that sets reinitNmea, so navigation is refreshed after
                // the save.
                reinitNmea = true;
                break;
            }
            case R.id.use_gps_in_background: {
                boolean isChecked = ((Switch) view).isChecked();
                // The stored flag is read before setUse_gps_in_background_enabled overwrites it
                // below, so the service starts only on a change from off to on and stopService is
                // called in every other case. Example: stored off and switch on starts
                // TrackService; stored on and switch off stops it.
                if (isChecked && !settings.isUse_gps_in_background_enabled()) {
                    ServiceStarter.startService(getActivity(), trackServiceIntent);
                } else {
                    getActivity().stopService(trackServiceIntent);
                }
                this.settings.setUse_gps_in_background_enabled(isChecked);
                break;
            }
            case R.id.own_vessel_nmea_connections: {
                if (RalteRoApplication.getInstance().hasNavtools2()) {
                    // The NMEA connections list opens only with navtools2, otherwise the premium
                    // page.
                    showFragment(new NmeaListFragment());
                } else {
                    showFragment(new PremiumDetailsFragment());
                }
                break;
            }
            case R.id.list_track: {
                if (RalteRoApplication.getInstance().isDefaultAllowed()) {
                    showFragment(new TrackListFragment());
                } else {
                    showFragment(new PremiumDetailsFragment());
                }
                break;
            }
            case R.id.clear_track: {
                if (RalteRoApplication.getInstance().isDefaultAllowed()) {
                    // Clearing asks for confirmation first; clearTrackListener does the work.
                    UiUtils.showConfirmDialog(this.context, R.string.settings__lbl__track_delete_title, R.string.settings__lbl__track_delete_msg, this.clearTrackListener);
                } else {
                    showFragment(new PremiumDetailsFragment());
                }
                break;
            }
            case R.id.track_show: {
                // Showing the track saves and refreshes navigation at once; without default access
                // the switch is reset and the premium page opens.
                if (RalteRoApplication.getInstance().isDefaultAllowed()) {
                    boolean isChecked = ((Switch) view).isChecked();
                    this.settings.setShow_track(isChecked);
                    RalteRoApplication.getInstance().refreshNavigation();
                    RalteRoApplication.getInstance().saveSettings(this.settings);
                } else {
                    ((Switch) view).setChecked(false);
                    showFragment(new PremiumDetailsFragment());
                }
                break;
            }
            case R.id.save_track: {
                RalteRoApplication.getInstance().saveCurrentTrackAsFile();
                break;
            }
            case R.id.follow_lock: {
                boolean isChecked = ((Switch) view).isChecked();
                this.settings.setFollowLock(isChecked);
                RalteRoApplication.getInstance().saveSettings(this.settings);
                // The chart is centred on the own ship at once so the lock takes effect without
                // waiting for new data.
                RalteRoApplication.getInstance().getMainActivity().centerOnOwnPosition();
                break;
            }
            case R.id.head_up: {
                boolean isChecked = ((Switch) view).isChecked();
                // Head up sets follow lock to the same value, so turning head up on also locks the
                // chart to the ship and turning it off releases the lock.
                this.settings.setHeadUp(isChecked);
                this.settings.setFollowLock(isChecked);
                RalteRoApplication.getInstance().saveSettings(this.settings);
                RalteRoApplication.getInstance().getMainActivity().centerOnOwnPosition();
                RalteRoApplication.getInstance().refreshNavigation();
                break;
            }
        }
        // save settings
        RalteRoApplication.getInstance().saveSettings(this.settings);
        if (reinitNmea) {
            RalteRoApplication.getInstance().refreshNavigation();
        }
    }

    /**
     * Obtengo la vista en este caso es la dialog_own_vessel
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_own_vessel, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void showFragment(Fragment fragment) {
        // Marks the panel visible, then lets the application display the fragment.
        setPanelVisible(true);
        RalteRoApplication.getInstance().showFragment(fragment);
    }

    public void setPanelVisible(boolean b) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves editor actions unhandled so the default behaviour runs.
        return false;
    }
}
