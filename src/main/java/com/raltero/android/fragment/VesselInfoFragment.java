/*
 * Shows the details of one AIS vessel and lets the user add it to or remove it from the favorites
 * table. The vessel comes from the fragment arguments in onStart or from saved state in
 * onCreateView. An "intent_data_ais_updated" broadcast replaces it with current data for the
 * active-target MMSI in settings. Each binding queries the favorites table by MMSI to set
 * isFavorite and the button label, and a click on the button inserts or deletes the row to match.
 * The receiver is registered in onAttach and unregistered in onDetach.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Settings;
import com.raltero.android.database.FavoritesDbHelper;

public class VesselInfoFragment extends Fragment implements View.OnClickListener{
    /**
     * Registered with the activity in onAttach and unregistered in onDetach.
     */
    private AisTargetReceiver receiver;
    private TextView nameView, callsignView, typeView, destView, lengthWidthView, headingView,
                     cogView, sogView, mmsiView, latView, lonView;
    private TextView favButton;
    private AISTarget selectedTarget;
    private FavoritesDbHelper dbHelper;
    /**
     * Selection used by both the favorite lookup and the delete, with the MMSI bound as its
     * argument.
     */
    private String mmsiWhereClause;
    /**
     * Tracks whether a row with the selected MMSI exists, as of the last bindVesselDetails or
     * click, and decides between insert and delete.
     */
    private boolean isFavorite;
    private Settings settings;

    public VesselInfoFragment(){
        // Built in the constructor from the application context before any attach; the helper only
        // opens its database when one is first requested.
        dbHelper = new FavoritesDbHelper(RalteRoApplication.getInstance());
        mmsiWhereClause = "ves_mmsi = ?";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached for the receiver's active-MMSI comparison, while the receiver reads the NMEA
        // switch from the application on each broadcast.
        settings = RalteRoApplication.getInstance().getSettings();
        receiver = new AisTargetReceiver();
        // Receives updated-AIS broadcasts for as long as the fragment stays attached.
        activity.registerReceiver(receiver, new IntentFilter("intent_data_ais_updated"));
    }

    /**
     * Adds the selected vessel to the favorites or removes it
     *
     * @param view Clicked view
     */
    @Override
    public void onClick(View view) {
        // Only the favorites button is handled, and the click relies on selectedTarget having been
        // set.
        if (view.getId() == R.id.favs) {
            String selectedVesselName = selectedTarget.getName();
            String selectedVesselMmsi = selectedTarget.mmsiString();

            // Open the database for writing
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // isFavorite false means the last lookup found no row for this MMSI, so a new row is
            // inserted.
            if (!isFavorite) {

                ContentValues values = new ContentValues();
                values.put("ves_name", selectedVesselName);
                values.put("ves_mmsi", selectedVesselMmsi);

                // Insert the new row, returning the primary key value of the new row
                long newRowId;
                newRowId = db.insert("fav_ves_names", null, values);
                // The database is closed after each write; the next getWritableDatabase or
                // getReadableDatabase call reopens it.
                db.close();
                Log.d("FavoritesLog", "added to db fav" + Long.toString(newRowId));
                Log.d("FavoritesLog", selectedVesselMmsi);

                isFavorite = true;
                favButton.setText(R.string.ais_info__lbl__remove_fav);

                Toast.makeText(RalteRoApplication.getInstance(),
                        R.string.ais_info__fragment__added_toast, Toast.LENGTH_LONG).show();

            } else {
                // Deletes every row with this MMSI, so duplicate rows are removed together.
                db.delete("fav_ves_names", mmsiWhereClause, new String[]{selectedVesselMmsi});
                db.close();

                isFavorite = false;
                favButton.setText(R.string.ais_info__lbl__fav);

                Toast.makeText(RalteRoApplication.getInstance(),
                        R.string.ais_info__fragment__removed_toast, Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.dialog_ais_info, container, false);
            view.setBackgroundColor(Color.BLACK);
        }else {
            view = inflater.inflate(R.layout.dialog_ais_info, container, false);
        }

        // A target restored here is overridden by onStart whenever fragment arguments exist.
        if(savedInstanceState != null){
            selectedTarget = savedInstanceState.getParcelable("selected_object");
        }

        // The views are only bound here, not filled; details are filled in by onStart or by the
        // receiver.
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, also for a target that came from a broadcast.
        outState.putParcelable("selected_object", selectedTarget);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = getArguments();
        // Without arguments no details are bound here, even for a target restored from saved
        // state.
        if(bundle != null) {
            selectedTarget = bundle.getParcelable("selected_object");
            bindVesselDetails();
        }
    }

    /**
     * Bind selected AIS target to the parent view
     */
    private void bindVesselDetails() {
        // Requires a non-null selectedTarget and the views from bindViews; every text comes from
        // the target's own accessors.
        nameView.setText(selectedTarget.getName());
        callsignView.setText(selectedTarget.getCall());
        typeView.setText(selectedTarget.getType());
        destView.setText(selectedTarget.getDest());
        // The two strings are joined with " * ", so a length L and width W show as "L * W".
        lengthWidthView.setText(selectedTarget.lengthString() + " * " + selectedTarget.widthString());
        headingView.setText(selectedTarget.headingString());
        cogView.setText(selectedTarget.cogString());
        sogView.setText(selectedTarget.sogString());
        mmsiView.setText(selectedTarget.mmsiString());
        latView.setText(selectedTarget.latitudeString());
        lonView.setText(selectedTarget.longitudeString());

        // Reopens the database if it was closed after a click.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
        BaseColumns._ID,
        "ves_name",
        "ves_mmsi"
        };

        // Matches the favorite by MMSI string only; the name column is not compared.
        Cursor cursor = db.query("fav_ves_names",projection,mmsiWhereClause,new String[]{selectedTarget.mmsiString()},null,null,null);

        // Move the cursor to the first row.
        if (cursor.moveToFirst()) {
            // Any matching row counts as a favorite, including when there are duplicates.
            isFavorite = true;
            favButton.setText(R.string.ais_info__lbl__remove_fav);
        } else{
            isFavorite = false;
            favButton.setText(R.string.ais_info__lbl__fav);
        }
        // The cursor is closed, but the database is left open for later calls.
        cursor.close();
    }

    /**
     * Binds TextView's of the parent layout
     * @param rootView DialogFragment
     */
    private void bindViews(View rootView) {
        nameView = (TextView) rootView.findViewById(R.id.name);
        callsignView = (TextView) rootView.findViewById(R.id.callsign);
        typeView = (TextView) rootView.findViewById(R.id.type);
        destView = (TextView) rootView.findViewById(R.id.dest);
        lengthWidthView = (TextView) rootView.findViewById(R.id.lw);
        headingView = (TextView) rootView.findViewById(R.id.heading);
        cogView = (TextView) rootView.findViewById(R.id.cog);
        sogView = (TextView) rootView.findViewById(R.id.sog);
        mmsiView = (TextView) rootView.findViewById(R.id.mmsi);
        latView = (TextView) rootView.findViewById(R.id.lat);
        lonView = (TextView) rootView.findViewById(R.id.lon);
        // Cast to TextView, so the layout's favs view must be a TextView or a subclass such as
        // Button.
        favButton = (TextView) rootView.findViewById(R.id.favs);

        favButton.setOnClickListener(this);

        // Each text view gets a black background of its own, in addition to the root set in
        // onCreateView.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            nameView.setBackgroundColor(Color.BLACK);
            callsignView.setBackgroundColor(Color.BLACK);
            typeView.setBackgroundColor(Color.BLACK);
            destView.setBackgroundColor(Color.BLACK);
            lengthWidthView.setBackgroundColor(Color.BLACK);
            headingView.setBackgroundColor(Color.BLACK);
            cogView.setBackgroundColor(Color.BLACK);
            sogView.setBackgroundColor(Color.BLACK);
            mmsiView.setBackgroundColor(Color.BLACK);
            latView.setBackgroundColor(Color.BLACK);
            lonView.setBackgroundColor(Color.BLACK);
            rootView.findViewById(R.id.layout_ais).setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Rebinds the details from fresh AIS data for the vessel whose MMSI is active in settings.
     */
    private class AisTargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null nameView means onCreateView has not bound the views yet, so the broadcast is
            // ignored.
            if (nameView != null) {
                boolean isUpdated = false;

                // Look for the active target among the NMEA targets first
                if (RalteRoApplication.getInstance().getSettings().isNmeaOnOff()) {
                    // With NMEA on, a match in ChartLibrary's targets takes precedence over the
                    // application's list.
                    for (AISTarget target : ChartLibrary.getAisTargets()) {

                        // Compares against the active-target MMSI in settings, not the MMSI of the
                        // target shown, so the display follows whichever vessel is active.
                        if (target.getMmsi() == settings.getActive_target_mmsi()) {
                            selectedTarget = target;
                            bindVesselDetails();
                            isUpdated = true;
                            break;
                        }
                    }
                }

                // Falls back to the application's targets when NMEA is off or found no match; with
                // no match in either, the current details stay as they are.
                if (!isUpdated) {
                    AISTarget[] targets = RalteRoApplication.getInstance().getAisTargets();
                    if (targets != null) {
                        for (AISTarget target : targets) {
                            if (target.getMmsi() == settings.getActive_target_mmsi()) {
                                selectedTarget = target;
                                bindVesselDetails();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
